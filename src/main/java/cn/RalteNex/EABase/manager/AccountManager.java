package cn.RalteNex.EABase.manager;

import cn.RalteNex.EABase.Main;
import cn.RalteNex.EABase.utils.MySQLUtils;
import cn.nukkit.Player;
import cn.nukkit.event.player.PlayerKickEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A single shared instance, created when the class is first loaded.
 */
public class AccountManager {
    private static final AccountManager accountManager = new AccountManager();
    private Main plugin;
    /**
     * Keyed by the player's UUID string, so the same player always maps to one entry.
     */
    private HashMap<String, Account> accounts;

    /**
     * 构造函数
     */
    private AccountManager() {
        // This captures whatever Main.getInstance() returns at class-load time, so Main must be
        // set up before the first getInstance call.
        this.plugin = Main.getInstance();
        accounts = new HashMap<>();
    }

    /**
     * 获取AccountManager对象
     *
     * @return AccountManager对象
     */
    public static AccountManager getInstance() {
        return accountManager;
    }

    /**
     * 加载玩家账号数据
     *
     * @param player 需要为哪个玩家加载
     */
    public void loadAccount(Player player) {
        List<Map<String, Object>> maps = plugin.getMySQLUtils().executeQuery("SELECT * FROM `user_info` WHERE `xuid` = ?;", player.getLoginChainData().getXUID());
        if (maps.isEmpty()) {
            register(player);
        } else {
            accounts.put(player.getUniqueId().toString(), new Account(player, maps.get(0)));
        }
    }

    /**
     * 注册玩家账号
     *
     * @param player 需要为玩家注册账号
     */
    @SuppressWarnings("DuplicatedCode")
    private void register(Player player) {
        MySQLUtils mysql = plugin.getMySQLUtils();
        HashMap<String, Object> data = new HashMap<>();
        data.put("xuid", player.getLoginChainData().getXUID());
        data.put("name", player.getName());
        data.put("uuid", player.getUniqueId().toString());
        data.put("joindate", System.currentTimeMillis());
        // Only identity fields and the join time are written. The balance columns come from the
        // row read back below.
        mysql.insert("user_info", data);
        plugin.getLogger().info("玩家" + player.getName() + "(uuid:" + player.getUniqueId().toString() + ")创建成功.");
        // The row is read back by XUID so the Account gets every stored column. If no row is
        // found, get(0) throws.
        List<Map<String, Object>> maps = mysql.executeQuery("SELECT * FROM `user_info` WHERE `xuid` = ?;", player.getLoginChainData().getXUID());
        Account account = new Account(player, maps.get(0));
        // Replaces any account already cached for this UUID.
        accounts.put(player.getUniqueId().toString(), account);
    }

    /**
     * 获取玩家账号数据
     *
     * @param player 需要获取的玩家
     * @return 获取玩家账号数据, 为null时表示获取失败, 可能原因有玩家未创建账号或服务端错误
     */
    public Account getAccount(Player player) {
        // Returns null for a player who has not been loaded or was unloaded.
        return accounts.get(player.getUniqueId().toString());
    }

    /**
     * 回收玩家账号数据
     *
     * @param player 需要回收的玩家
     */
    public void unloadAccount(Player player) {
        accounts.remove(player.getUniqueId().toString());
    }

    /**
     * 查询玩家的封禁状态
     *
     * @param player 需要被查询的玩家
     */
    public void queryBan(Player player) {
        // Any ban that is permanent (end 0) or not yet over refuses the login.
        List<Map<String, Object>> bans = plugin.getMySQLUtils().executeQuery(
                "SELECT `reason`, `end` FROM `ban_info` WHERE `uuid` = ? AND (`end` = 0 OR `end` > ?) ORDER BY `end` = 0 DESC, `end` DESC LIMIT 1;",
                player.getUniqueId().toString(), System.currentTimeMillis());
        if (!bans.isEmpty()) {
            player.kick(PlayerKickEvent.Reason.NAME_BANNED, banMessage((String) bans.get(0).get("reason"), ((Number) bans.get(0).get("end")).longValue()), false);
        }
    }

    /**
     * 封禁一个玩家
     *
     * @param player   需要被封禁的UUID
     * @param reason   被封禁的原因
     * @param end      封禁结束时间(毫秒时间戳), 传递0则永久
     * @param operator 执行封禁的操作者(UUID), 传递null则为服务端
     */
    public void ban(UUID player, String reason, long end, UUID operator) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("uuid", player.toString());
        data.put("reason", reason);
        data.put("end", end);
        data.put("operator", operator == null ? null : operator.toString());
        data.put("created", System.currentTimeMillis());
        plugin.getMySQLUtils().insert("ban_info", data);
        plugin.getServer().getPlayer(player).ifPresent(online -> online.kick(PlayerKickEvent.Reason.NAME_BANNED, banMessage(reason, end), false));
    }

    /**
     * 封禁提示, 包含原因与结束时间
     */
    private String banMessage(String reason, long end) {
        return "§c你已被封禁, 原因: " + reason + "\n§c" + (end == 0 ? "永久封禁" : "解封时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(end)));
    }

    /**
     * 封禁一个玩家
     *
     * @param player 需要被封禁的UUID
     * @param reason 被封禁的原因
     * @param end    封禁结束时间(毫秒时间戳), 传递0则永久
     */
    public void ban(UUID player, String reason, long end) {
        // A null operator means the server issued the ban.
        ban(player, reason, end, null);
    }

    /**
     * 封禁一个玩家
     *
     * @param player   需要被封禁的玩家
     * @param reason   被封禁的原因
     * @param end      封禁结束时间(毫秒时间戳), 传递0则永久
     * @param operator 执行封禁的操作者, 不可为null
     */
    public void ban(Player player, String reason, long end, Player operator) {
        // The operator is dereferenced, so passing null here throws instead of meaning "server".
        ban(player.getUniqueId(), reason, end, operator.getUniqueId());
    }

    /**
     * 封禁一个玩家
     *
     * @param player 需要被封禁的玩家
     * @param reason 被封禁的原因
     * @param end    封禁结束时间(毫秒时间戳), 传递0则永久
     */
    public void ban(Player player, String reason, long end) {
        ban(player.getUniqueId(), reason, end, null);
    }

    /**
     * 封禁一个玩家(永久)
     *
     * @param player 需要被封禁的玩家
     * @param reason 被封禁的原因
     */
    public void ban(Player player, String reason) {
        // An end of 0 means a permanent ban.
        ban(player.getUniqueId(), reason, 0, null);
    }

    /**
     * 封禁一个玩家(永久)
     *
     * @param player 需要被封禁的UUID
     * @param reason 被封禁的原因
     */
    public void ban(UUID player, String reason) {
        ban(player, reason, 0, null);
    }

}
