package cn.RalteNex.EABase.utils;

import cn.nukkit.Player;
import cn.nukkit.network.protocol.TransferPacket;

public class TransferUtil {
    /**
     * WaterdogPE 把地址当作其服务器名, 将玩家转移到该服务器
     */
    public static void transferPlayer(Player player, String serverFlagId) {
        TransferPacket packet = new TransferPacket();
        packet.address = serverFlagId;
        packet.port = 19132;
        player.dataPacket(packet);
    }
}
