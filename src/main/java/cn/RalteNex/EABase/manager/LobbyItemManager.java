/*
 * Reads the lobby world names from the main config and the lobby item definitions from
 * lobbyItem.yml, copying the bundled file if it is missing; both are loaded once, at construction.
 * Listeners ask it whether a world is a lobby, have it give players the items, and pass clicked
 * items to it. An item counts as a lobby item when its ID, damage and custom name all equal a
 * definition. A right click then runs that definition's commands as the player or as the console.
 */
package cn.RalteNex.EABase.manager;

import cn.RalteNex.EABase.Main;
import cn.nukkit.Player;
import cn.nukkit.item.Item;
import cn.nukkit.item.enchantment.Enchantment;
import cn.nukkit.utils.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 大厅物品管理器
 */
public class LobbyItemManager {
    private final Main plugin;
    /**
     * Keyed by inventory slot, so two definitions with the same slot leave only the later one.
     */
    private final Map<Integer, LobbyItem> lobbyItems;
    private final List<String> lobbyWorlds;
    
    public LobbyItemManager(Main plugin) {
        this.plugin = plugin;
        this.lobbyItems = new HashMap<>();
        this.lobbyWorlds = new ArrayList<>();
        loadConfig();
    }
    
    private void loadConfig() {
        // 加载大厅世界
        lobbyWorlds.clear();
        lobbyWorlds.addAll(plugin.getConfig().getStringList("lobbySystem.lobbyWorlds"));
        
        // 加载大厅物品
        lobbyItems.clear();
        File itemFile = new File(plugin.getDataFolder(), "lobbyItem.yml");
        if (!itemFile.exists()) {
            plugin.saveResource("lobbyItem.yml", false);
        }
        
        Config itemConfig = new Config(itemFile, Config.YAML);
        // Each entry is loaded on its own. An entry that throws, such as one with no Id or a value
        // of the wrong type, is logged and skipped while the rest still load.
        List<Map> items = itemConfig.getMapList("items");
        for (Map<String, Object> itemMap : items) {
            try {
                String name = (String) itemMap.get("name");
                Object idObj = itemMap.get("Id");
                int id;
                // Id may be a name string resolved through Item.fromString or a plain number.
                // Damage and slot default to 0, commands to none and enchantedEffect to false.
                if (idObj instanceof String) {
                    id = Item.fromString((String) idObj).getId();
                } else {
                    id = ((Number) idObj).intValue();
                }
                int damage = ((Number) itemMap.getOrDefault("damage", 0)).intValue();
                int slot = ((Number) itemMap.getOrDefault("slot", 0)).intValue();
                List<String> commands = (List<String>) itemMap.getOrDefault("commands", new ArrayList<String>());
                boolean enchanted = (boolean) itemMap.getOrDefault("enchantedEffect", false);
                
                LobbyItem lobbyItem = new LobbyItem(name, id, damage, slot, commands, enchanted);
                lobbyItems.put(slot, lobbyItem);
            } catch (Exception e) {
                plugin.getLogger().error("加载大厅物品配置时出错: " + e.getMessage());
            }
        }
    }
    
    /**
     * 检查世界是否为大厅世界
     */
    public boolean isLobbyWorld(String worldName) {
        // Exact, case-sensitive match against the configured names.
        return lobbyWorlds.contains(worldName);
    }
    
    /**
     * 给玩家大厅物品
     */
    public void giveLobbyItems(Player player) {
        for (LobbyItem lobbyItem : lobbyItems.values()) {
            Item item = Item.get(lobbyItem.getId(), lobbyItem.getDamage());
            item.setCustomName(lobbyItem.getName());
            if (lobbyItem.isEnchanted()) {
                // Added when enchantedEffect is set, giving the item the enchanted look.
                item.addEnchantment(Enchantment.get(Enchantment.ID_DURABILITY));
            }
            // Each item overwrites whatever is in its slot; other slots are left as they are.
            player.getInventory().setItem(lobbyItem.getSlot(), item);
        }
    }
    
    /**
     * 检查物品是否是大厅物品
     */
    public boolean isLobbyItem(Item item){
        return findLobbyItem(item) != null;
    }

    /**
     * 按物品ID、损害值与自定义名称查找大厅物品, 不是大厅物品时为null
     */
    private LobbyItem findLobbyItem(Item item) {
        for (LobbyItem lobbyItem : lobbyItems.values()) {
            // The custom name must match exactly, so an item with the same ID and damage that is
            // renamed or unnamed is not a lobby item.
            if (item.getId() == lobbyItem.getId() && item.getDamage() == lobbyItem.getDamage()
                    && item.hasCustomName() && item.getCustomName().equals(lobbyItem.getName())) {
                return lobbyItem;
            }
        }
        return null;
    }
    
    /**
     * 处理大厅物品交互
     */
    public void handleLobbyItemClick(Player player, Item item, boolean isRightClick) {
        LobbyItem lobbyItem = findLobbyItem(item);
        // Left clicks, and items that match no definition, do nothing here.
        if (isRightClick && lobbyItem != null) {
            executeLobbyItemCommands(player, lobbyItem.getCommands());
        }
    }
    
    /**
     * 执行大厅物品命令
     */
    private void executeLobbyItemCommands(Player player, List<String> commands) {
        for (String command : commands) {
            // A trailing &con (four characters) is cut off and the rest runs from the console;
            // without it the command runs as the player, with that player's permissions. Example:
            // "say hi @p&con" clicked by Steve becomes "say hi Steve" sent by the console.
            boolean consoleExecute = command.endsWith("&con");
            String actualCommand = consoleExecute ? command.substring(0, command.length() - 4) : command;
            // Every @p and @s becomes the clicking player's name, so both always target that
            // player.
            actualCommand = actualCommand.replace("@p", player.getName())
                                       .replace("@s", player.getName());
            
            if (consoleExecute) {
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), actualCommand);
            } else {
                plugin.getServer().dispatchCommand(player, actualCommand);
            }
        }
    }
    
    // Getter methods
    public Main getPlugin() {
        return plugin;
    }
    
    public Map<Integer, LobbyItem> getLobbyItems() {
        return lobbyItems;
    }
    
    public List<String> getLobbyWorlds() {
        return lobbyWorlds;
    }
    
    /**
     * 大厅物品数据类
     */
    public static class LobbyItem {
        private final String name;
        private final int id;
        private final int damage;
        private final int slot;
        private final List<String> commands;
        private final boolean enchanted;
        
        public LobbyItem(String name, int id, int damage, int slot, List<String> commands, boolean enchanted) {
            this.name = name;
            this.id = id;
            this.damage = damage;
            this.slot = slot;
            this.commands = commands;
            this.enchanted = enchanted;
        }
        
        // Getter methods
        public String getName() {
            return name;
        }
        
        public int getId() {
            return id;
        }
        
        public int getDamage() {
            return damage;
        }
        
        public int getSlot() {
            return slot;
        }
        
        public List<String> getCommands() {
            return commands;
        }
        
        public boolean isEnchanted() {
            return enchanted;
        }
    }
}
