/*
 * Handles /wdtp. With no argument it shows a form listing the configured servers, and with one
 * argument it transfers to the server of that WDPE id. A clicked menu button comes back through
 * handleMenuResponse into the same transfer path. A transfer looks the id up, applies a per-player
 * cooldown and pings the target over RakNet. Back on the server thread it either reports the
 * server offline or hands the player to TransferUtil.
 */
package cn.RalteNex.EABase.command;

import cn.RalteNex.EABase.Main;
import cn.RalteNex.EABase.manager.LanguageManager;
import cn.RalteNex.EABase.manager.ServerManager;
import cn.RalteNex.EABase.utils.TransferUtil;
import cn.nukkit.Player;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandExecutor;
import cn.nukkit.command.CommandSender;
import cn.nukkit.form.element.ElementButton;
import cn.nukkit.form.response.FormResponseSimple;
import cn.nukkit.form.window.FormWindowSimple;
import com.nukkitx.network.raknet.RakNetClient;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * /wdtp [服务器WDPE ID]: 无参数时打开服务器菜单, 有参数时检查后经 WaterdogPE 传送
 */
public class WdtpCommand implements CommandExecutor {
    private static final long COOLDOWN_MILLIS = 5000L;
    /**
     * With no pong within this many seconds the ping fails and the player is told the server is
     * offline.
     */
    private static final long PING_TIMEOUT_SECONDS = 3L;
    private final Main plugin;
    /**
     * 玩家UUID到上次传送检查的时间
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * 玩家UUID到其服务器菜单的窗口ID
     */
    private final Map<UUID, Integer> menus = new HashMap<>();

    public WdtpCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true on every path keeps Nukkit from also printing the usage from plugin.yml.
        if (!(sender instanceof Player) || args.length > 1) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("transfer.usage"));
        } else if (args.length == 0) {
            showMenu((Player) sender);
        } else {
            transfer((Player) sender, args[0]);
        }
        return true;
    }

    private void showMenu(Player player) {
        // Buttons follow getAllServers order, so a clicked button index is also an index into that
        // list.
        FormWindowSimple menu = new FormWindowSimple("服务器菜单", "");
        for (ServerManager.ServerInfo server : plugin.getServerManager().getAllServers()) {
            menu.addButton(new ElementButton(server.getName()));
        }
        // The id returned by showFormWindow is stored so only this latest menu's answer is acted
        // on.
        menus.put(player.getUniqueId(), player.showFormWindow(menu));
    }

    /**
     * 服务器菜单的回应, 选中的按钮按 /wdtp &lt;WDPE ID&gt; 处理; 其他窗口不处理
     */
    public void handleMenuResponse(Player player, int formId, FormResponseSimple response) {
        Integer menuId = menus.get(player.getUniqueId());
        if (menuId == null || menuId != formId) {
            return;
        }
        // Removed first, so a second answer for the same window is ignored.
        menus.remove(player.getUniqueId());
        List<ServerManager.ServerInfo> servers = plugin.getServerManager().getAllServers();
        transfer(player, servers.get(response.getClickedButtonId()).getWdpeId());
    }

    private void transfer(Player player, String wdpeId) {
        LanguageManager lang = plugin.getLanguageManager();
        ServerManager.ServerInfo server = plugin.getServerManager().getServerByWdpeId(wdpeId);
        if (server == null) {
            player.sendMessage(lang.getMessage("transfer.not-found", "wdpeId", wdpeId));
            return;
        }
        // Example: a last check at 10000 ms and a current time of 12300 ms give left = 10000 +
        // 5000 - 12300 = 2700, shown as (2700 + 999) / 1000 = 3 seconds, rounded up. A player
        // never checked starts from 0 and so is never held back.
        long left = cooldowns.getOrDefault(player.getUniqueId(), 0L) + COOLDOWN_MILLIS - System.currentTimeMillis();
        if (left > 0) {
            player.sendMessage(lang.getMessage("transfer.cooldown", "time", String.valueOf((left + 999) / 1000)));
            return;
        }
        // Stamped before the ping, so the cooldown runs whatever the outcome; an unknown id does
        // not start it.
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        player.sendMessage(lang.getMessage("transfer.connecting"));
        // A RakNet unconnected ping off the server thread; the answer is handled back on it.
        RakNetClient client = new RakNetClient(new InetSocketAddress("0.0.0.0", 0));
        client.bind()
                .thenCompose(bound -> client.ping(new InetSocketAddress(server.getIp(), server.getPort()), PING_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                .whenComplete((pong, error) -> {
                    client.close();
                    // scheduleTask moves the reply onto the server thread before the player is
                    // touched; a bind failure and a ping timeout both arrive here with error set.
                    plugin.getServer().getScheduler().scheduleTask(plugin, () -> {
                        if (error != null) {
                            player.sendMessage(lang.getMessage("transfer.offline", "server", server.getName()));
                        } else {
                            player.sendMessage(lang.getMessage("transfer.success", "server", server.getName()));
                            TransferUtil.transferPlayer(player, wdpeId);
                        }
                    });
                });
    }
}
