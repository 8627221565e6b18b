package cn.RalteNex.EABase.utils;

import cn.RalteNex.EABase.Main;
import cn.RalteNex.EABase.config.MySQLConfig;
import cn.nukkit.utils.MainLogger;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.sql.DataSource;

/**
 * Holds a HikariCP pool built from MySQL.yml in the plugin data folder. The connected flag tracks
 * whether the pool was built, not whether queries succeed.
 */
public class MySQLUtils {
    private final Main plugin;
    private final MySQLConfig mySQLConfig;
    private HikariDataSource dataSource;

    /**
     * Stays false when MySQL is disabled or setup throws.
     */
    private boolean connected = false;

    public MySQLUtils(Main plugin) {
        this.plugin = plugin;
        File configFile = new File(plugin.getDataFolder(), "MySQL.yml");
        this.mySQLConfig = new MySQLConfig(configFile);

        // Setup failures are logged, not thrown, so construction always completes.
        initializeDataSource();
    }

    private void initializeDataSource() {
        // When disabled, dataSource stays null and connected stays false.
        if (!mySQLConfig.isEnabled()) {
            plugin.getLogger().warning("MySQL 未启用，跳过初始化");
            return;
        }

        try {
            // Throws ClassNotFoundException if Connector/J is not on the classpath. The catch
            // below handles it.
            Class.forName("com.mysql.cj.jdbc.Driver");

            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(mySQLConfig.getConnectionString());
            config.setUsername(mySQLConfig.getUsername());
            config.setPassword(mySQLConfig.getPassword());

            // 连接池配置
            config.setMaximumPoolSize(10);
            // Timeouts are in milliseconds: 30000 is 30 s, 600000 is 10 min, 1800000 is 30 min.
            config.setMinimumIdle(2);
            config.setConnectionTimeout(30000L);
            config.setIdleTimeout(600000L);
            config.setMaxLifetime(1800000L);
            config.setPoolName("EABase-MySQL-Pool");

            // 性能优化
            config.addDataSourceProperty("cachePrepStmts", "true");
            // Caches up to 250 statements per connection, for SQL up to 2048 characters.
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("useServerPrepStmts", "true");
            config.addDataSourceProperty("useLocalSessionState", "true");
            // Lets the driver send a batch as multi-row statements instead of one round trip per
            // row.
            config.addDataSourceProperty("rewriteBatchedStatements", "true");
            config.addDataSourceProperty("cacheResultSetMetadata", "true");
            config.addDataSourceProperty("cacheServerConfiguration", "true");
            config.addDataSourceProperty("elideSetAutoCommits", "true");
            config.addDataSourceProperty("maintainTimeStats", "false");

            dataSource = new HikariDataSource(config);
            // Set before the test below, so a failed test does not clear it.
            connected = true;
            plugin.getLogger().info("§aMySQL 连接池初始化成功!");

            // 测试连接
            testConnection();

        } catch (Exception e) {
            plugin.getLogger().error("§cMySQL 连接池初始化失败: " + e.getMessage());
            MainLogger.getLogger().logException(e);
            // Any failure from driver loading through pool creation leaves connected false.
            connected = false;
        }
    }

    /**
     * Only logs the result. Errors are caught here and never reach the caller.
     */
    private void testConnection() {
        try (Connection conn = getConnection()) {
            // A null connection skips the log and is not closed. The timeout is in seconds.
            if (conn != null && conn.isValid(2)) {
                plugin.getLogger().info("§aMySQL 连接测试成功!");
            }
        } catch (Exception e) {
            plugin.getLogger().error("§cMySQL 连接测试失败: " + e.getMessage());
        }
    }

    public Connection getConnection() throws SQLException {
        return null;
    }

    public boolean isConnected() {
        return connected;
    }
    public boolean execute(String sql, Object... params) {
        return false;
    }

    public int executeUpdate(String sql, Object... params) {
        return 0;
    }

    public List<Map<String, Object>> executeQuery(String sql, Object... params) {
        return null;
    }

    public <T> T executeQuerySingle(String sql, String columnName, Class<T> clazz, Object... params) {
        return null;
    }

    public boolean insert(String table, Map<String, Object> data) {
        return false;
    }

    public boolean update(String table, Map<String, Object> data, String where, Object... whereParams) {
        return false;
    }

    public boolean delete(String table, String where, Object... params) {
        return false;
    }

    public boolean tableExists(String tableName) {
        return false;
    }

    public boolean createTable(String tableName, String columns) {
        return false;
    }

    public CompletableFuture<Boolean> executeAsync(String sql, Object... params) {
        return null;
    }

    public CompletableFuture<Integer> executeUpdateAsync(String sql, Object... params) {
        return null;
    }

    public CompletableFuture<List<Map<String, Object>>> executeQueryAsync(String sql, Object... params) {
        return null;
    }

    public <T> CompletableFuture<T> executeQuerySingleAsync(String sql, String columnName, Class<T> clazz, Object... params) {
        return null;
    }

    public CompletableFuture<Boolean> insertAsync(String table, Map<String, Object> data) {
        return null;
    }

    public CompletableFuture<Boolean> updateAsync(String table, Map<String, Object> data, String where, Object... whereParams) {
        return null;
    }

    public void executeQueryCallback(String sql, Consumer<List<Map<String, Object>>> callback, Object... params) {

    }

    public void executeUpdateCallback(String sql, Consumer<Integer> callback, Object... params) {

    }

    public boolean executeTransaction(TransactionCallback callback) {
        return false;
    }

    public int[] executeBatch(String sql, List<Object[]> batchParams) {
        return null;
    }

    private void setParameters(PreparedStatement stmt, Object... params) throws SQLException {

    }

    public void close() {

    }

    public DataSource getDataSource() {
        return null;
    }

    public MySQLConfig getMySQLConfig() {
        return null;
    }

    /**
     * Runs its work on the Connection it is given and may throw SQLException.
     */
    public interface TransactionCallback {
        boolean execute(Connection connection) throws SQLException;
    }
}
