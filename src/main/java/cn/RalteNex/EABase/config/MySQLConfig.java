/*
 * Reads the database settings from a YAML file loaded once when the object is built, and assembles
 * the JDBC address and credentials from it.
 */
package cn.RalteNex.EABase.config;

import cn.nukkit.utils.Config;

import java.io.File;

/**
 * MySQL.yml 中的数据库连接配置
 */
public class MySQLConfig {
    private final Config config;

    public MySQLConfig(File file) {
        this.config = new Config(file, Config.YAML);
    }

    public boolean isEnabled() {
        // The database stays off unless the file sets enabled to true.
        return config.getBoolean("enabled", false);
    }

    /**
     * 由 host、port、database 组成的 JDBC 地址, 不使用 SSL, 字符集为 UTF-8
     */
    public String getConnectionString() {
        return "jdbc:mysql://" + config.getString("host", "127.0.0.1") + ":" + config.getInt("port", 3306) + "/"
                + config.getString("database") + "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=UTF-8";
    }

    // Getter methods
    public String getUsername() {
        return config.getString("username");
    }

    public String getPassword() {
        return config.getString("password");
    }
}
