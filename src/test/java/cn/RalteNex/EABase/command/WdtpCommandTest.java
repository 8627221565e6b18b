/*
 * Drives /wdtp and its menu through the shared plugin against two free local UDP ports. One is
 * answered by a RakNet server only in the tests that start it; the other is never answered, so its
 * target counts as offline. Each test reloads the same three server entries from config first, and
 * the scheduler stub from TestPlugin runs the reply task at once.
 */
package cn.RalteNex.EABase.command;

import cn.RalteNex.EABase.Main;
import cn.RalteNex.EABase.TestPlugin;
import cn.RalteNex.EABase.manager.ServerManager;
import cn.nukkit.Player;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.event.player.PlayerFormRespondedEvent;
import cn.nukkit.form.window.FormWindowSimple;
import cn.nukkit.network.protocol.TransferPacket;
import com.nukkitx.network.raknet.RakNetServer;
import com.nukkitx.network.raknet.RakNetServerListener;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.powernukkit.tests.api.MockPlayer;
import org.powernukkit.tests.junit.jupiter.PowerNukkitExtension;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

@ExtendWith(PowerNukkitExtension.class)
class WdtpCommandTest {
    @MockPlayer
    Player player;
    private Main main;
    private int upPort;
    private int downPort;

    @BeforeEach
    void setUp() throws Exception {
        main = TestPlugin.enable();
        // Opening sockets on port 0 picks free ports; both close at the end of the try, so nothing
        // listens until answeringServer binds the first.
        try (DatagramSocket up = new DatagramSocket(0); DatagramSocket down = new DatagramSocket(0)) {
            upPort = up.getLocalPort();
            downPort = down.getLocalPort();
        }
        List<Map<String, Object>> servers = new ArrayList<>();
        servers.add(server("在线服", upPort, "up"));
        servers.add(server("离线服", downPort, "down"));
        // An entry without wdpeId, expected to be dropped on load.
        servers.add(server("无ID", upPort, null));
        // Overwriting the list and reloading gives every test the same servers.
        main.getConfig().set("servers", servers);
        main.getServerManager().loadServers();
    }

    private static Map<String, Object> server(String name, int port, String wdpeId) {
        Map<String, Object> server = new HashMap<>();
        server.put("name", name);
        server.put("ip", "127.0.0.1");
        server.put("port", port);
        if (wdpeId != null) {
            server.put("wdpeId", wdpeId);
        }
        return server;
    }

    /**
     * Goes through PluginCommand so the registered executor and its sender checks run as they do
     * for a real command.
     */
    private void wdtp(CommandSender sender, String... args) {
        ((PluginCommand<?>) main.getCommand("wdtp")).execute(sender, "wdtp", args);
    }

    private RakNetServer answeringServer() {
        RakNetServer server = new RakNetServer(new InetSocketAddress("127.0.0.1", upPort));
        RakNetServerListener listener = mock(RakNetServerListener.class);
        // An empty query answer is enough for the client's ping to get a pong.
        doReturn(new byte[0]).when(listener).onQuery(any());
        server.setListener(listener);
        // join waits for the bind, so the ping cannot race ahead of the listener.
        server.bind().join();
        return server;
    }

    @Test
    void serversWithoutWdpeIdAreSkipped() {
        ServerManager servers = main.getServerManager();
        assertEquals(2, servers.getAllServers().size());
        assertEquals(upPort, servers.getServerByWdpeId("up").getPort());
        assertEquals("离线服", servers.getServerByWdpeId("down").getName());
    }

    @Test
    void notFoundUsageCooldownAndOffline() {
        wdtp(player, "nope");
        verify(player).sendMessage("§c未找到服务器WDPE ID: nope");
        wdtp(player, "a", "b");
        verify(player).sendMessage("§c用法: /wdtp <服务器WDPE ID>");
        CommandSender console = mock(CommandSender.class);
        wdtp(console, "down");
        verify(console).sendMessage("§c用法: /wdtp <服务器WDPE ID>");
        // The first check for down starts the five-second cooldown.
        wdtp(player, "down");
        verify(player).sendMessage("§7正在检查服务器状态...");
        wdtp(player, "down");
        // Repeated within a second of the first, left is just under 5000 ms and rounds up to 5.
        verify(player).sendMessage("§c请等待 5 秒后再试");
        // Nothing answers downPort, so the offline message follows the three-second ping timeout;
        // six seconds leaves room.
        verify(player, timeout(6000)).sendMessage("§c目标服务器 离线服 离线或无法连接");
    }

    @Test
    void answeringServerTransfersByWdpeId() {
        RakNetServer server = answeringServer();
        try {
            wdtp(player, "up");
            verify(player, timeout(6000)).sendMessage("§a正在传送至服务器: 在线服");
            // The transfer packet carries the WDPE id, not the IP and port.
            verify(player).dataPacket(argThat(packet -> packet instanceof TransferPacket && "up".equals(((TransferPacket) packet).address)));
        } finally {
            server.close();
        }
    }

    @Test
    void menuButtonTransfersLikeTheCommand() throws Exception {
        RakNetServer server = answeringServer();
        try {
            // A fixed window id lets the fired event match the id the command stored.
            doReturn(7).when(player).showFormWindow(any());
            wdtp(player);
            ArgumentCaptor<FormWindowSimple> menu = ArgumentCaptor.forClass(FormWindowSimple.class);
            verify(player).showFormWindow(menu.capture());
            List<String> names = new ArrayList<>();
            menu.getValue().getButtons().forEach(button -> names.add(button.getText()));
            // The button is found by name, then answered with its index as the form response.
            menu.getValue().setResponse(String.valueOf(names.indexOf("在线服")));
            // Fired at the listener, which passes the answer on to handleMenuResponse.
            TestPlugin.fire(new PlayerFormRespondedEvent(player, 7, menu.getValue()));
            verify(player, timeout(6000)).dataPacket(argThat(packet -> packet instanceof TransferPacket && "up".equals(((TransferPacket) packet).address)));
        } finally {
            server.close();
        }
    }
}
