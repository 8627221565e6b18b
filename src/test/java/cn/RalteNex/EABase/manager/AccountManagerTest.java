/*
 * Exercises AccountManager through join, quit and pre-login events and through its ban methods,
 * against the real database. Each test instance gets a fresh xuid from the nano clock and a random
 * UUID, so rows left by earlier runs do not collide with its own.
 */
package cn.RalteNex.EABase.manager;

import cn.RalteNex.EABase.Main;
import cn.RalteNex.EABase.TestPlugin;
import cn.nukkit.Player;
import cn.nukkit.event.player.PlayerJoinEvent;
import cn.nukkit.event.player.PlayerKickEvent;
import cn.nukkit.event.player.PlayerPreLoginEvent;
import cn.nukkit.event.player.PlayerQuitEvent;
import cn.nukkit.utils.LoginChainData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.powernukkit.tests.api.MockPlayer;
import org.powernukkit.tests.junit.jupiter.PowerNukkitExtension;

import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

@ExtendWith(PowerNukkitExtension.class)
class AccountManagerTest {
    @MockPlayer
    Player player;
    private Main main;
    private final String xuid = String.valueOf(System.nanoTime());
    private final UUID uuid = UUID.randomUUID();

    @BeforeEach
    void setUp() throws Exception {
        main = TestPlugin.enable();
        // Bans are stored by UUID, so the mock must report this one.
        doReturn(uuid).when(player).getUniqueId();
        // Stubbing kick lets the tests count calls without a real disconnect.
        doReturn(true).when(player).kick(any(PlayerKickEvent.Reason.class), anyString(), anyBoolean());
    }

    @Test
    void joinRegistersThenLoadsTheRowAndQuitUnloads() throws Exception {
        LoginChainData chain = mock(LoginChainData.class);
        // Accounts are keyed by xuid, read from the login chain.
        doReturn(xuid).when(chain).getXUID();
        doReturn(chain).when(player).getLoginChainData();
        TestPlugin.fire(new PlayerJoinEvent(player, ""));
        // The first join inserts a row, whose money_a column defaults to 0.
        assertEquals(0, AccountManager.getInstance().getAccount(player).getMoneyA());
        // Changed in the table only; the loaded account keeps its old value.
        main.getMySQLUtils().executeUpdate("UPDATE `user_info` SET `money_a` = 42 WHERE `xuid` = ?", xuid);
        TestPlugin.fire(new PlayerQuitEvent(player, ""));
        // Quitting drops the in-memory account.
        assertNull(AccountManager.getInstance().getAccount(player));
        TestPlugin.fire(new PlayerJoinEvent(player, ""));
        // 42 shows the second join reloaded the row from the database.
        assertEquals(42, AccountManager.getInstance().getAccount(player).getMoneyA());
        // Still one row, so a join with a known xuid does not insert again.
        assertEquals(1L, main.getMySQLUtils().executeQuerySingle("SELECT COUNT(*) AS n FROM `user_info` WHERE `xuid` = ?", "n", Long.class, xuid));
    }

    @Test
    void onlyActiveBansRefuseTheLogin() throws Exception {
        // An end time one second in the past is an expired ban and must not kick.
        AccountManager.getInstance().ban(uuid, "old", System.currentTimeMillis() - 1000);
        TestPlugin.fire(new PlayerPreLoginEvent(player, ""));
        verify(player, never()).kick(any(PlayerKickEvent.Reason.class), anyString(), anyBoolean());
        // A ban given without an end time.
        AccountManager.getInstance().ban(uuid, "作弊");
        TestPlugin.fire(new PlayerPreLoginEvent(player, ""));
        // The kick text contains the ban reason.
        verify(player).kick(any(PlayerKickEvent.Reason.class), contains("作弊"), eq(false));
    }

    @Test
    void banKicksAnOnlinePlayer() {
        // The mocked server finds the player online by UUID, so the ban can kick at once.
        doReturn(Optional.of(player)).when(main.getServer()).getPlayer(uuid);
        AccountManager.getInstance().ban(player, "spam", System.currentTimeMillis() + 60000);
        verify(player).kick(any(PlayerKickEvent.Reason.class), contains("spam"), eq(false));
    }
}
