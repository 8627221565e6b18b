/*
 * Fires events straight at the lobby listener through TestPlugin, using a mock player named Steve
 * whose own level is marked as a lobby world. The tests check that respawning fills the lobby
 * slots and that only a right click runs an item's commands, with @p and @s replaced. They also
 * check that world protections apply in lobby worlds only and that falling below the world
 * teleports the player to spawn.
 */
package cn.RalteNex.EABase.listeners;

import cn.RalteNex.EABase.Main;
import cn.RalteNex.EABase.TestPlugin;
import cn.RalteNex.EABase.manager.LobbyItemManager;
import cn.nukkit.Player;
import cn.nukkit.block.Block;
import cn.nukkit.block.BlockID;
import cn.nukkit.event.Cancellable;
import cn.nukkit.event.Event;
import cn.nukkit.event.block.BlockBreakEvent;
import cn.nukkit.event.block.BlockPlaceEvent;
import cn.nukkit.event.block.BlockUpdateEvent;
import cn.nukkit.event.entity.EntityDamageEvent;
import cn.nukkit.event.level.WeatherChangeEvent;
import cn.nukkit.event.player.PlayerDropItemEvent;
import cn.nukkit.event.player.PlayerFoodLevelChangeEvent;
import cn.nukkit.event.player.PlayerInteractEvent;
import cn.nukkit.event.player.PlayerMoveEvent;
import cn.nukkit.event.player.PlayerRespawnEvent;
import cn.nukkit.item.Item;
import cn.nukkit.item.ItemID;
import cn.nukkit.level.Level;
import cn.nukkit.level.Location;
import cn.nukkit.level.Position;
import cn.nukkit.math.BlockFace;
import cn.nukkit.math.Vector3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.powernukkit.tests.api.MockPlayer;
import org.powernukkit.tests.junit.jupiter.PowerNukkitExtension;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

@ExtendWith(PowerNukkitExtension.class)
class LobbyWorldListenerTest {
    @MockPlayer(name = "Steve")
    Player player;
    private Main main;
    private LobbyItemManager items;
    private Level lobby;

    @BeforeEach
    void setUp() throws Exception {
        main = TestPlugin.enable();
        items = main.getLobbyItemManager();
        lobby = player.getLevel();
        // The plugin is shared across tests, so this world name is added again before each one.
        items.getLobbyWorlds().add(lobby.getName());
        // Slot 1 gets a clock whose first command ends in &con while the second does not; the
        // asserts further down show how each one is run.
        items.getLobbyItems().put(1, new LobbyItemManager.LobbyItem("§a招呼", ItemID.CLOCK, 0, 1, Arrays.asList("say hi @p&con", "me @s"), false));
    }

    @Test
    void respawnGivesTheItemsAtTheirSlots() throws Exception {
        TestPlugin.fire(new PlayerRespawnEvent(player, lobby.getSpawnLocation()));
        Item compass = player.getInventory().getItem(0);
        // Slot 0 holds the compass menu item, which this test did not add.
        assertEquals("§b服务器菜单", compass.getCustomName());
        assertTrue(compass.hasEnchantments());
        assertTrue(items.isLobbyItem(compass));
        assertTrue(items.isLobbyItem(player.getInventory().getItem(1)));
        // A plain compass is not a lobby item, so the check looks at more than the item type.
        assertFalse(items.isLobbyItem(Item.get(ItemID.COMPASS)));
    }

    @Test
    void rightClickRunsTheCommandsAndLeftClickNothing() throws Exception {
        TestPlugin.fire(new PlayerRespawnEvent(player, lobby.getSpawnLocation()));
        Item clock = player.getInventory().getItem(1);
        // Forgets earlier dispatches so the never check below covers only these clicks.
        clearInvocations(main.getServer());
        // A left click with a lobby item is cancelled without running anything.
        assertTrue(TestPlugin.fire(new PlayerInteractEvent(player, clock, new Vector3(), BlockFace.UP, PlayerInteractEvent.Action.LEFT_CLICK_AIR)).isCancelled());
        // A physical action with no item is left alone.
        assertFalse(TestPlugin.fire(new PlayerInteractEvent(player, null, new Vector3(), null, PlayerInteractEvent.Action.PHYSICAL)).isCancelled());
        verify(main.getServer(), never()).dispatchCommand(any(), anyString());
        TestPlugin.fire(new PlayerInteractEvent(player, clock, new Vector3(), BlockFace.UP, PlayerInteractEvent.Action.RIGHT_CLICK_AIR));
        // @p became Steve and the &con ending was dropped, with the console as sender.
        verify(main.getServer()).dispatchCommand(main.getServer().getConsoleSender(), "say hi Steve");
        verify(main.getServer()).dispatchCommand(player, "me Steve");
    }

    @Test
    void protectionsCancelInTheLobbyOnly() throws Exception {
        // Respawn first so slot 0 holds the lobby compass the drop event uses.
        TestPlugin.fire(new PlayerRespawnEvent(player, lobby.getSpawnLocation()));
        for (Event event : protectedEvents()) {
            assertTrue(((Cancellable) TestPlugin.fire(event)).isCancelled(), event.getEventName());
        }
        // Dropping an ordinary compass stays allowed in the lobby.
        assertFalse(TestPlugin.fire(new PlayerDropItemEvent(player, Item.get(ItemID.COMPASS))).isCancelled());
        // removeAll drops every copy of the name left by earlier setUp calls.
        items.getLobbyWorlds().removeAll(Collections.singleton(lobby.getName()));
        for (Event event : protectedEvents()) {
            assertFalse(((Cancellable) TestPlugin.fire(event)).isCancelled(), event.getEventName());
        }
    }

    private List<Event> protectedEvents() {
        // A stone block positioned in the lobby level, so the block events belong to that world.
        Block block = Block.get(BlockID.STONE, 0, new Position(0, 1, 0, lobby));
        // Built fresh on each call because a cancelled flag stays on the event object.
        return Arrays.asList(new BlockBreakEvent(player, block, Item.get(0), new Item[0]),
                new BlockPlaceEvent(player, block, block, block, Item.get(1)), new BlockUpdateEvent(block),
                new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, 1), new WeatherChangeEvent(lobby, true),
                new PlayerFoodLevelChangeEvent(player, 10, 1), new PlayerDropItemEvent(player, player.getInventory().getItem(0)));
    }

    @Test
    void fallingBelowTheWorldTeleportsToSpawn() throws Exception {
        // A move to y 1 is left alone, while one to y -5 sends the player to the lobby spawn.
        TestPlugin.fire(new PlayerMoveEvent(player, player.getLocation(), new Location(0, 1, 0, lobby)));
        verify(player, never()).teleport(any(Position.class));
        TestPlugin.fire(new PlayerMoveEvent(player, player.getLocation(), new Location(0, -5, 0, lobby)));
        verify(player).teleport(lobby.getSpawnLocation());
    }
}
