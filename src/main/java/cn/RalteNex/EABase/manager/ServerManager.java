/*
 * Builds a map from WDPE ID to server address out of the servers list in the main config. This
 * happens at construction and again whenever loadServers is called. Lookups by ID read that map,
 * and getAllServers hands out a copy of its values.
 */
package cn.RalteNex.EABase.manager;

import cn.RalteNex.EABase.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器管理器
 */
public class ServerManager {
    private final Main plugin;
    private final Map<String, ServerInfo> servers;
    
    public ServerManager(Main plugin) {
        this.plugin = plugin;
        this.servers = new HashMap<>();
        loadServers();
    }
    
    @SuppressWarnings("unchecked")
    public void loadServers() {
        // Clearing first means a reload drops servers removed from the config instead of keeping
        // stale entries.
        servers.clear();
        for (Map<String, Object> entry : plugin.getConfig().getMapList("servers")) {
            String wdpeId = getStringValue(entry, "wdpeId", null);
            // Entries without a string wdpeId are skipped with a warning; a later entry with the
            // same ID replaces an earlier one.
            if (wdpeId == null) {
                plugin.getLogger().warning("服务器配置缺少 wdpeId, 已跳过: " + entry);
                continue;
            }
            servers.put(wdpeId, new ServerInfo(getStringValue(entry, "name", wdpeId), getStringValue(entry, "ip", "127.0.0.1"),
                    getIntValue(entry, "port", 19132), wdpeId));
        }
    }
    
    private String getStringValue(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }
    
    private int getIntValue(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }
    
    /**
     * 根据WDPE ID获取服务器信息
     */
    public ServerInfo getServerByWdpeId(String wdpeId) {
        return servers.get(wdpeId);
    }
    
    /**
     * 检查WDPE ID是否存在
     */
    public boolean hasServer(String wdpeId) {
        return servers.containsKey(wdpeId);
    }
    
    /**
     * 获取所有服务器信息
     */
    public List<ServerInfo> getAllServers() {
        // A new list on each call, in no set order since it comes from a HashMap; changing it does
        // not change the stored servers.
        return new ArrayList<>(servers.values());
    }
    
    
    
    /**
     * 服务器信息类
     */
    public static class ServerInfo {
        private final String name;
        private final String ip;
        private final int port;
        private final String wdpeId;
        
        public ServerInfo(String name, String ip, int port, String wdpeId) {
            this.name = name;
            this.ip = ip;
            this.port = port;
            this.wdpeId = wdpeId;
        }
        
        public String getName() {
            return name;
        }
        
        public String getIp() {
            return ip;
        }
        
        public int getPort() {
            return port;
        }
        
        public String getWdpeId() {
            return wdpeId;
        }
    }
    
    // Getter methods
    public Main getPlugin() {
        return plugin;
    }
    
    /**
     * Unlike getAllServers, this is the live map that loadServers clears and refills.
     */
    public Map<String, ServerInfo> getServers() {
        return servers;
    }
}
