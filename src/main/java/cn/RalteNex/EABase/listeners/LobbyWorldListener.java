package cn.RalteNex.EABase.listeners;

import cn.RalteNex.EABase.Main;
import cn.RalteNex.EABase.manager.LobbyItemManager;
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

/**
 * 大厅世界监听器
 * <p>
 * 监听相关事件
 */
public class LobbyWorldListener implements Listener {
    /**
     * Kept only as a reference; none of the handlers shown reads it.
     */
    @SuppressWarnings("unused")
    private final Main plugin;
    
    private final LobbyItemManager lobbyItemManager;
    
    /**
     * Main must create its LobbyItemManager before it builds this listener. The manager is read
     * once here, so one set up later is never seen.
     */
    public LobbyWorldListener(Main plugin) {
        this.plugin = plugin;
        this.lobbyItemManager = plugin.getLobbyItemManager();
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
    }
    
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
    }
    
    
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
    }
    
    
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
    }
    
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
    }
    
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
    }
    
    @EventHandler
    public void onWeatherChange(WeatherChangeEvent event) {
    }
    
    @EventHandler
    public void onBlockUpdate(BlockUpdateEvent event) {
    }
    
    @EventHandler
    public void onPlayerFoodLevelChange(PlayerFoodLevelChangeEvent event) {
    }
    
    @EventHandler
    public void onPlayerPreJoin(PlayerPreLoginEvent event) {
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
    }
    
    @EventHandler
    public void onFormResponse(PlayerFormRespondedEvent event) {
    }
}
