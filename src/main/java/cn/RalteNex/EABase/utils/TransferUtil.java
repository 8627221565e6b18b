package cn.RalteNex.EABase.utils;

import cn.nukkit.Player;

public class TransferUtil {
    public static void transferPlayer(Player player, String serverFlagId) {
    }
}
