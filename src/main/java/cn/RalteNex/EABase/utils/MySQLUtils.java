/*
 * Wraps a HikariCP pool for MySQL. The constructor reads MySQL.yml from the plugin data folder and
 * builds the pool only when the config is enabled. Each query helper borrows a pooled connection,
 * binds parameters by position and turns any failure into a logged return value (false, -1, an
 * empty list or an empty array) rather than throwing. The map-based insert/update/delete helpers
 * build SQL text and delegate to executeUpdate. The async variants run the same synchronous
 * methods through CompletableFuture's default executor, and close() shuts the pool down.
 */
package cn.RalteNex.EABase.utils;

import cn.RalteNex.EABase.Main;
import cn.RalteNex.EABase.config.MySQLConfig;
import cn.nukkit.utils.MainLogger;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.sql.DataSource;

public class MySQLUtils {
    private final Main plugin;
    private final MySQLConfig mySQLConfig;
    /**
     * Stays null when MySQL is disabled or pool creation fails. getConnection then returns null,
     * so every helper fails inside its own catch block and returns its error value.
     */
    private HikariDataSource dataSource;

    /**
     * Set true once the pool object exists, before the test query, so it reflects pool creation
     * rather than the outcome of testConnection.
     */
    private boolean connected = false;

    public MySQLUtils(Main plugin) {
        this.plugin = plugin;
        File configFile = new File(plugin.getDataFolder(), "MySQL.yml");
        this.mySQLConfig = new MySQLConfig(configFile);

        initializeDataSource();
    }

    private void initializeDataSource() {
        if (!mySQLConfig.isEnabled()) {
            plugin.getLogger().warning("MySQL 未启用，跳过初始化");
            return;
        }

        try {
            // Loads the MySQL Connector/J driver class. If it is missing, the
            // ClassNotFoundException lands in the catch below and leaves connected false.
            Class.forName("com.mysql.cj.jdbc.Driver");

            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(mySQLConfig.getConnectionString());
            config.setUsername(mySQLConfig.getUsername());
            config.setPassword(mySQLConfig.getPassword());

            // 连接池配置
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            // Timeouts are in milliseconds: wait up to 30 s for a free connection, retire idle
            // ones after 10 min and any connection after 30 min.
            config.setConnectionTimeout(30000L);
            config.setIdleTimeout(600000L);
            config.setMaxLifetime(1800000L);
            config.setPoolName("EABase-MySQL-Pool");

            // 性能优化
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("useServerPrepStmts", "true");
            config.addDataSourceProperty("useLocalSessionState", "true");
            config.addDataSourceProperty("rewriteBatchedStatements", "true");
            config.addDataSourceProperty("cacheResultSetMetadata", "true");
            config.addDataSourceProperty("cacheServerConfiguration", "true");
            config.addDataSourceProperty("elideSetAutoCommits", "true");
            config.addDataSourceProperty("maintainTimeStats", "false");

            dataSource = new HikariDataSource(config);
            connected = true;
            plugin.getLogger().info("§aMySQL 连接池初始化成功!");

            // 测试连接
            testConnection();

        } catch (Exception e) {
            plugin.getLogger().error("§cMySQL 连接池初始化失败: " + e.getMessage());
            MainLogger.getLogger().logException(e);
            connected = false;
        }
    }

    private void testConnection() {
        try (Connection conn = getConnection()) {
            // isValid takes seconds, so the check waits at most 2 s. An invalid connection that
            // throws nothing logs neither success nor failure.
            if (conn != null && conn.isValid(2)) {
                plugin.getLogger().info("§aMySQL 连接测试成功!");
            }
        } catch (Exception e) {
            plugin.getLogger().error("§cMySQL 连接测试失败: " + e.getMessage());
        }
    }

    public Connection getConnection() throws SQLException {
        return dataSource == null ? null : dataSource.getConnection();
    }

    public boolean isConnected() {
        return connected;
    }
    public boolean execute(String sql, Object... params) {
        // A null connection from a disabled pool makes prepareStatement throw a
        // NullPointerException, which the catch turns into false.
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            setParameters(stmt, params);
            stmt.execute();
            return true;
        } catch (Exception e) {
            logError(sql, e);
            return false;
        }
    }

    /**
     * 出错时返回-1
     */
    public int executeUpdate(String sql, Object... params) {
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            setParameters(stmt, params);
            return stmt.executeUpdate();
        } catch (Exception e) {
            logError(sql, e);
            // -1 distinguishes failure from a successful update that matched 0 rows.
            return -1;
        }
    }

    /**
     * 每行为列名到值的Map, 出错或无结果时为空列表
     */
    public List<Map<String, Object>> executeQuery(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            setParameters(stmt, params);
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // Keys use the column label, so SQL aliases (SELECT COUNT(*) AS n) become
                        // the map key. LinkedHashMap keeps select-list order.
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            logError(sql, e);
        }
        return rows;
    }

    public <T> T executeQuerySingle(String sql, String columnName, Class<T> clazz, Object... params) {
        List<Map<String, Object>> rows = executeQuery(sql, params);
        // Returns null when there are no rows or the column is absent. A value of another type
        // makes clazz.cast throw ClassCastException, which is not caught here.
        return rows.isEmpty() ? null : clazz.cast(rows.get(0).get(columnName));
    }

    public boolean insert(String table, Map<String, Object> data) {
        String columns = "`" + String.join("`, `", data.keySet()) + "`";
        String marks = String.join(", ", Collections.nCopies(data.size(), "?"));
        // For data {name="a", age=3} this builds INSERT INTO `t` (`name`, `age`) VALUES (?, ?)
        // bound to "a", 3. keySet and values iterate in the same order for one map. True only when
        // at least one row was inserted.
        return executeUpdate("INSERT INTO `" + table + "` (" + columns + ") VALUES (" + marks + ")", data.values().toArray()) > 0;
    }

    public boolean update(String table, Map<String, Object> data, String where, Object... whereParams) {
        List<Object> params = new ArrayList<>(data.values());
        // Parameters for the SET values come first, then the WHERE values. Placeholders inside
        // where must therefore appear after those generated for data.
        params.addAll(Arrays.asList(whereParams));
        // For keys name, age this yields `name` = ?, `age` = ?.
        String sets = "`" + String.join("` = ?, `", data.keySet()) + "` = ?";
        return executeUpdate("UPDATE `" + table + "` SET " + sets + " WHERE " + where, params.toArray()) > 0;
    }

    public boolean delete(String table, String where, Object... params) {
        return executeUpdate("DELETE FROM `" + table + "` WHERE " + where, params) > 0;
    }

    public boolean tableExists(String tableName) {
        // LIKE treats _ and % in the name as wildcards, so a name containing them can match other
        // tables.
        return !executeQuery("SHOW TABLES LIKE ?", tableName).isEmpty();
    }

    public boolean createTable(String tableName, String columns) {
        // The extra tableExists call confirms the table is really present, since CREATE TABLE IF
        // NOT EXISTS also succeeds when it already existed.
        return execute("CREATE TABLE IF NOT EXISTS `" + tableName + "` (" + columns + ")") && tableExists(tableName);
    }

    public CompletableFuture<Boolean> executeAsync(String sql, Object... params) {
        // supplyAsync without an executor runs on ForkJoinPool.commonPool(). Errors still come
        // back as the synchronous method's return value, not as exceptional completion.
        return CompletableFuture.supplyAsync(() -> execute(sql, params));
    }

    public CompletableFuture<Integer> executeUpdateAsync(String sql, Object... params) {
        return CompletableFuture.supplyAsync(() -> executeUpdate(sql, params));
    }

    public CompletableFuture<List<Map<String, Object>>> executeQueryAsync(String sql, Object... params) {
        return CompletableFuture.supplyAsync(() -> executeQuery(sql, params));
    }

    public <T> CompletableFuture<T> executeQuerySingleAsync(String sql, String columnName, Class<T> clazz, Object... params) {
        return CompletableFuture.supplyAsync(() -> executeQuerySingle(sql, columnName, clazz, params));
    }

    public CompletableFuture<Boolean> insertAsync(String table, Map<String, Object> data) {
        return CompletableFuture.supplyAsync(() -> insert(table, data));
    }

    public CompletableFuture<Boolean> updateAsync(String table, Map<String, Object> data, String where, Object... whereParams) {
        return CompletableFuture.supplyAsync(() -> update(table, data, where, whereParams));
    }

    public void executeQueryCallback(String sql, Consumer<List<Map<String, Object>>> callback, Object... params) {
        // The callback runs on whichever thread completes the future, or on the calling thread if
        // it has already completed, so it may not be the server's main thread.
        executeQueryAsync(sql, params).thenAccept(callback);
    }

    public void executeUpdateCallback(String sql, Consumer<Integer> callback, Object... params) {
        executeUpdateAsync(sql, params).thenAccept(callback);
    }

    /**
     * 回调返回true时提交, 返回false或抛出异常时回滚
     */
    public boolean executeTransaction(TransactionCallback callback) {
        try (Connection conn = getConnection()) {
            // All of the callback's statements share this one connection, so they commit or roll
            // back together.
            conn.setAutoCommit(false);
            try {
                if (callback.execute(conn)) {
                    conn.commit();
                    return true;
                }
                // A false return rolls back and falls through to the final return false.
                conn.rollback();
            } catch (Exception e) {
                conn.rollback();
                logError("transaction", e);
            } finally {
                // Restores auto-commit before try-with-resources hands the connection back to the
                // pool, so later borrowers are not left in manual-commit mode.
                conn.setAutoCommit(true);
            }
        } catch (Exception e) {
            logError("transaction", e);
        }
        return false;
    }

    public int[] executeBatch(String sql, List<Object[]> batchParams) {
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (Object[] params : batchParams) {
                // Each Object[] is one row. setObject overwrites the previous row's values before
                // addBatch records them.
                setParameters(stmt, params);
                stmt.addBatch();
            }
            return stmt.executeBatch();
        } catch (Exception e) {
            logError(sql, e);
            // An empty array means the batch failed. A successful run returns one count per added
            // row.
            return new int[0];
        }
    }

    private void setParameters(PreparedStatement stmt, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1, hence i + 1.
            stmt.setObject(i + 1, params[i]);
        }
    }

    private void logError(String sql, Exception e) {
        plugin.getLogger().error("§cSQL 执行失败: " + sql + " : " + e.getMessage());
    }

    public void close() {
        if (dataSource != null) {
            // Closes pooled connections. Helpers called afterwards fail through their catch
            // blocks.
            dataSource.close();
        }
        connected = false;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public MySQLConfig getMySQLConfig() {
        return mySQLConfig;
    }

    public interface TransactionCallback {
        /**
         * Return true to commit; throwing or returning false triggers rollback in
         * executeTransaction.
         */
        boolean execute(Connection connection) throws SQLException;
    }
}
