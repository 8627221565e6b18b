/*
 * Serves as the Nukkit plugin entry point. onLoad publishes the static instance. onEnable builds
 * the shared parts in a fixed order: config.yml and the language manager, then MySQL.yml and the
 * database helper, with the two tables created only when a connection was made, then the server
 * and lobby item managers, the lobby listener and the /wdtp executor. onDisable closes the
 * database helper if one was built, and the getters hand these single instances to the rest of the
 * plugin.
 */
package cn.RalteNex.EABase;

import cn.RalteNex.EABase.command.WdtpCommand;
import cn.RalteNex.EABase.listeners.LobbyWorldListener;
import cn.RalteNex.EABase.manager.LanguageManager;
import cn.RalteNex.EABase.manager.LobbyItemManager;
import cn.RalteNex.EABase.manager.ServerManager;
import cn.RalteNex.EABase.utils.MySQLUtils;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.plugin.PluginBase;

/**
 * 插件主类
 */
public class Main extends PluginBase {
    private static Main instance;
    private LanguageManager languageManager;
    private MySQLUtils mySQLUtils;
    private ServerManager serverManager;
    private LobbyItemManager lobbyItemManager;
    private WdtpCommand wdtpCommand;

    @Override
    public void onLoad() {
        // AccountManager reads this once when its class loads, so it is set before anything else.
        instance = this;
    }

    @Override
    public void onEnable() {
        // Writes config.yml into the data folder before any manager is built.
        saveDefaultConfig();
        languageManager = new LanguageManager(this);
        // Copies MySQL.yml out before MySQLUtils is built; false keeps a copy the admin has
        // already edited.
        saveResource("MySQL.yml", false);
        mySQLUtils = new MySQLUtils(this);
        // Without a connection the table setup is skipped and the rest of enable still runs.
        if (mySQLUtils.isConnected()) {
            createTables();
        }
        serverManager = new ServerManager(this);
        lobbyItemManager = new LobbyItemManager(this);
        getServer().getPluginManager().registerEvents(new LobbyWorldListener(this), this);
        // Kept in a field so form responses, which arrive at the listener, reach this same
        // instance and its map of open menu ids.
        wdtpCommand = new WdtpCommand(this);
        ((PluginCommand<?>) getCommand("wdtp")).setExecutor(wdtpCommand);
    }

    @Override
    public void onDisable() {
        // Null when enable stopped before the helper was built.
        if (mySQLUtils != null) {
            mySQLUtils.close();
        }
    }

    /**
     * 账号表与封禁表, 时间均为毫秒时间戳, 封禁结束时间0为永久, 操作者NULL为服务端
     */
    private void createTables() {
        mySQLUtils.createTable("user_info", "`xuid` VARCHAR(32) NOT NULL PRIMARY KEY, `name` VARCHAR(64) NOT NULL, "
                + "`uuid` VARCHAR(36) NOT NULL, `joindate` BIGINT NOT NULL, "
                + "`money_a` INT NOT NULL DEFAULT 0, `money_e` INT NOT NULL DEFAULT 0");
        mySQLUtils.createTable("ban_info", "`id` INT AUTO_INCREMENT PRIMARY KEY, `uuid` VARCHAR(36) NOT NULL, "
                + "`reason` VARCHAR(255) NOT NULL, `end` BIGINT NOT NULL DEFAULT 0, `operator` VARCHAR(36) NULL, "
                + "`created` BIGINT NOT NULL, INDEX (`uuid`)");
    }

    public static Main getInstance() {
        return instance;
    }

    // Getter methods
    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public MySQLUtils getMySQLUtils() {
        return mySQLUtils;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public LobbyItemManager getLobbyItemManager() {
        return lobbyItemManager;
    }

    public WdtpCommand getWdtpCommand() {
        return wdtpCommand;
    }
}
