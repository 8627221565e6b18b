/*
 * Reacts to Nukkit player, block, entity and level events, treating a world as a lobby when
 * LobbyItemManager lists its level name. In lobby worlds it cancels building, damage, weather,
 * block updates and hunger. It also hands out and guards the configured lobby items, and sends
 * players who fall below Y 0 back to spawn. Account work goes through the AccountManager
 * singleton: bans are checked at pre-login and the account is loaded at join, both only while
 * MySQL is connected, and the account is dropped at quit. Simple form responses are passed on to
 * the wdtp command.
 */
package cn.RalteNex.EABase.listeners;

import cn.RalteNex.EABase.Main;
import cn.RalteNex.EABase.manager.AccountManager;
import cn.RalteNex.EABase.manager.LobbyItemManager;
import cn.nukkit.Player;
import cn.nukkit.event.Cancellable;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.block.BlockBreakEvent;
import cn.nukkit.event.block.BlockPlaceEvent;
import cn.nukkit.event.block.BlockUpdateEvent;
import cn.nukkit.event.entity.EntityDamageEvent;
import cn.nukkit.event.level.WeatherChangeEvent;
import cn.nukkit.event.player.PlayerDropItemEvent;
import cn.nukkit.event.player.PlayerFoodLevelChangeEvent;
import cn.nukkit.event.player.PlayerFormRespondedEvent;
import cn.nukkit.event.player.PlayerInteractEvent;
import cn.nukkit.event.player.PlayerJoinEvent;
import cn.nukkit.event.player.PlayerMoveEvent;
import cn.nukkit.event.player.PlayerPreLoginEvent;
import cn.nukkit.event.player.PlayerQuitEvent;
import cn.nukkit.event.player.PlayerRespawnEvent;
import cn.nukkit.form.response.FormResponseSimple;

/**
 * 大厅世界监听器
 * <p>
 * 监听相关事件
 */
public class LobbyWorldListener implements Listener {
    /**
     * Read by the account, respawn and form handlers.
     */
    private final Main plugin;
    
    /**
     * Fetched once in the constructor, so the plugin must already have built its LobbyItemManager
     * when this listener is created.
     */
    private final LobbyItemManager lobbyItemManager;
    
    public LobbyWorldListener(Main plugin) {
        this.plugin = plugin;
        this.lobbyItemManager = plugin.getLobbyItemManager();
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Stepping on a pressure plate or farmland (PHYSICAL) comes with no item.
        if (isLobby(event.getPlayer()) && event.getItem() != null && lobbyItemManager.isLobbyItem(event.getItem())) {
            // Cancelled before the click is handled so the item's normal use does not happen. Both
            // left and right clicks are cancelled, but only right clicks run the item's commands.
            event.setCancelled();
            PlayerInteractEvent.Action action = event.getAction();
            lobbyItemManager.handleLobbyItemClick(event.getPlayer(), event.getItem(),
                    action == PlayerInteractEvent.Action.RIGHT_CLICK_AIR || action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK);
        }
    }
    
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Checks the destination, not the start, and sends the player to the spawn of the level
        // they are in.
        if (isLobby(player) && event.getTo().getY() < 0) {
            player.teleport(player.getLevel().getSpawnLocation());
        }
    }
    
    
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (isLobby(event.getPlayer()) && lobbyItemManager.isLobbyItem(event.getItem())) {
            event.setCancelled();
        }
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (isLobby(player)) {
            lobbyItemManager.giveLobbyItems(player);
        }
        // Without a connection no account is cached, so AccountManager.getAccount returns null for
        // this player.
        if (plugin.getMySQLUtils().isConnected()) {
            AccountManager.getInstance().loadAccount(player);
        }
    }
    
    
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // The inventory is reset after this event, so the items are given on the next tick.
        Player player = event.getPlayer();
        plugin.getServer().getScheduler().scheduleDelayedTask(plugin, () -> {
            if (isLobby(player)) {
                lobbyItemManager.giveLobbyItems(player);
            }
        }, 1);
    }
    
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Each protection handler cancels only when the level the event happens in is a lobby
        // world. The same check follows for placing, damage, weather, block updates and hunger.
        cancelInLobby(event, event.getBlock().getLevel().getName());
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        cancelInLobby(event, event.getBlock().getLevel().getName());
    }
    
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        cancelInLobby(event, event.getEntity().getLevel().getName());
    }
    
    @EventHandler
    public void onWeatherChange(WeatherChangeEvent event) {
        cancelInLobby(event, event.getLevel().getName());
    }
    
    @EventHandler
    public void onBlockUpdate(BlockUpdateEvent event) {
        cancelInLobby(event, event.getBlock().getLevel().getName());
    }
    
    @EventHandler
    public void onPlayerFoodLevelChange(PlayerFoodLevelChangeEvent event) {
        cancelInLobby(event, event.getPlayer().getLevel().getName());
    }
    
    @EventHandler
    public void onPlayerPreJoin(PlayerPreLoginEvent event) {
        if (plugin.getMySQLUtils().isConnected()) {
            AccountManager.getInstance().queryBan(event.getPlayer());
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Runs even without a database connection; removing an account that was never loaded
        // leaves the cache unchanged.
        AccountManager.getInstance().unloadAccount(event.getPlayer());
    }
    
    @EventHandler
    public void onFormResponse(PlayerFormRespondedEvent event) {
        // Only simple (button) form responses are passed on, together with the form ID; other
        // response types are ignored.
        if (event.getResponse() instanceof FormResponseSimple) {
            plugin.getWdtpCommand().handleMenuResponse(event.getPlayer(), event.getFormID(), (FormResponseSimple) event.getResponse());
        }
    }
    
    private boolean isLobby(Player player) {
        return lobbyItemManager.isLobbyWorld(player.getLevel().getName());
    }
    
    private void cancelInLobby(Cancellable event, String worldName) {
        if (lobbyItemManager.isLobbyWorld(worldName)) {
            event.setCancelled();
        }
    }
}
