/*
 * Tests MySQLUtils against the shared connection, using a scratch table eabase_test that is
 * dropped and recreated before each test. The cases walk one table through insert, query, update
 * and delete, and check that a transaction commits only when its body returns true. They also
 * check that the async and callback forms deliver the same results as the direct calls, that a
 * batch runs each entry, and which value each call returns when its statement fails.
 */
package cn.RalteNex.EABase.utils;

import cn.RalteNex.EABase.TestPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.powernukkit.tests.junit.jupiter.PowerNukkitExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(PowerNukkitExtension.class)
class MySQLUtilsTest {
    private MySQLUtils mysql;

    @BeforeEach
    void createTable() throws Exception {
        mysql = TestPlugin.enable().getMySQLUtils();
        // Dropping first clears rows left by earlier tests or runs.
        mysql.execute("DROP TABLE IF EXISTS `eabase_test`");
        assertTrue(mysql.createTable("eabase_test", "`id` INT PRIMARY KEY, `name` VARCHAR(32)"));
    }

    private static Map<String, Object> row(int id, String name) {
        // LinkedHashMap keeps id before name, the order in which insert receives the columns.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", id);
        data.put("name", name);
        return data;
    }

    private List<Map<String, Object>> all() {
        // Ordered by id so the lists compare the same on every run.
        return mysql.executeQuery("SELECT * FROM `eabase_test` ORDER BY `id`");
    }

    @Test
    void tableWalksThroughInsertQueryUpdateDelete() {
        assertTrue(mysql.tableExists("eabase_test"));
        assertTrue(mysql.insert("eabase_test", row(1, "a")));
        assertTrue(mysql.insert("eabase_test", row(2, "b")));
        // Each row comes back as a map from column name to value.
        assertEquals(Arrays.asList(row(1, "a"), row(2, "b")), all());
        assertEquals("b", mysql.executeQuerySingle("SELECT `name` FROM `eabase_test` WHERE `id` = ?", "name", String.class, 2));
        // No matching row gives null.
        assertNull(mysql.executeQuerySingle("SELECT `name` FROM `eabase_test` WHERE `id` = ?", "name", String.class, 9));
        Map<String, Object> rename = new LinkedHashMap<>();
        rename.put("name", "c");
        assertTrue(mysql.update("eabase_test", rename, "`id` = ?", 2));
        // No row has id 9, so nothing changes and update reports false.
        assertFalse(mysql.update("eabase_test", rename, "`id` = ?", 9));
        assertTrue(mysql.delete("eabase_test", "`id` = ?", 1));
        assertEquals(Arrays.asList(row(2, "c")), all());
        // Only id 2 is left, so one row is affected.
        assertEquals(1, mysql.executeUpdate("DELETE FROM `eabase_test`"));
        assertTrue(all().isEmpty());
    }

    @Test
    void transactionCommitsOnTrueAndRollsBackOtherwise() {
        assertTrue(mysql.executeTransaction(conn -> conn.createStatement().executeUpdate("INSERT INTO `eabase_test` VALUES (1, 'kept')") == 1));
        // The insert returns 1, so the body returns false and the row is rolled back.
        assertFalse(mysql.executeTransaction(conn -> conn.createStatement().executeUpdate("INSERT INTO `eabase_test` VALUES (2, 'gone')") == 0));
        // A thrown SQLException also gives false and a rollback.
        assertFalse(mysql.executeTransaction(conn -> {
            conn.createStatement().executeUpdate("INSERT INTO `eabase_test` VALUES (3, 'gone')");
            throw new java.sql.SQLException("boom");
        }));
        // Only the committed row 1 remains.
        assertEquals(Arrays.asList(row(1, "kept")), all());
    }

    @Test
    void asyncAndCallbackCallsDeliverTheirResults() throws Exception {
        assertTrue(mysql.insertAsync("eabase_test", row(1, "a")).get(5, TimeUnit.SECONDS));
        assertEquals(1, mysql.executeUpdateAsync("UPDATE `eabase_test` SET `name` = ?", "b").get(5, TimeUnit.SECONDS));
        assertEquals("b", mysql.executeQuerySingleAsync("SELECT `name` FROM `eabase_test`", "name", String.class).get(5, TimeUnit.SECONDS));
        CompletableFuture<List<Map<String, Object>>> rows = new CompletableFuture<>();
        // The callback receives the row list; completing a future lets the test wait for it.
        mysql.executeQueryCallback("SELECT * FROM `eabase_test`", rows::complete);
        assertEquals(Arrays.asList(row(1, "b")), rows.get(5, TimeUnit.SECONDS));
        CompletableFuture<Integer> count = new CompletableFuture<>();
        // Parameters follow the callback.
        mysql.executeUpdateCallback("DELETE FROM `eabase_test` WHERE `id` = ?", count::complete, 1);
        assertEquals(1, count.get(5, TimeUnit.SECONDS));
    }

    @Test
    void batchInsertsEveryEntry() {
        List<Object[]> batch = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            batch.add(new Object[]{i, "n" + i});
        }
        // One update count per entry.
        assertEquals(3, mysql.executeBatch("INSERT INTO `eabase_test` VALUES (?, ?)", batch).length);
        assertEquals(Arrays.asList(row(1, "n1"), row(2, "n2"), row(3, "n3")), all());
    }

    @Test
    void badStatementGivesTheFailureValue() {
        String bad = "SELECT * FROM `no_such_table`";
        // Each form reports failure its own way: false, -1, an empty list, null, false and an
        // empty count array.
        assertFalse(mysql.execute(bad));
        assertEquals(-1, mysql.executeUpdate(bad));
        assertTrue(mysql.executeQuery(bad).isEmpty());
        assertNull(mysql.executeQuerySingle(bad, "x", String.class));
        assertFalse(mysql.insert("no_such_table", row(1, "a")));
        assertArrayEquals(new int[0], mysql.executeBatch(bad, Arrays.<Object[]>asList(new Object[0])));
    }
}
