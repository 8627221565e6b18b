/*
 * Moves a player to another server by sending a TransferPacket directly to the client, always with
 * port 19132.
 */
package cn.RalteNex.EABase.utils;

import cn.nukkit.Player;
import cn.nukkit.network.protocol.TransferPacket;

public class TransferUtil {
    /**
     * WaterdogPE 把地址当作其服务器名, 将玩家转移到该服务器
     */
    public static void transferPlayer(Player player, String wdpeId) {
        TransferPacket packet = new TransferPacket();
        packet.address = wdpeId;
        packet.port = 19132;
        player.dataPacket(packet);
    }
}
