/*
 * Loads the language file named by the config key lang (default zh_CN) from the plugin's lang
 * folder, copying the bundled file there first if it is missing. Only the six transfer.* keys are
 * read into the message map, and each falls back to a built-in text when the file lacks it.
 * getMessage looks up a key and fills its {name} placeholders.
 */
package cn.RalteNex.EABase.manager;

import cn.RalteNex.EABase.Main;
import cn.nukkit.utils.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LanguageManager {
    private final Main plugin;
    private Config languageConfig;
    private Map<String, String> messages;

    public LanguageManager(Main plugin) {
        this.plugin = plugin;
        this.messages = new HashMap<>();
        loadLanguage();
    }

    private void loadLanguage() {
        String lang = plugin.getConfig().getString("lang", "zh_CN");
        File langFile = new File(plugin.getDataFolder() + "/lang", lang + ".yml");

        if (!langFile.exists()) {
            plugin.saveResource("lang/" + lang + ".yml", false);
        }

        languageConfig = new Config(langFile, Config.YAML);
        loadMessages();
    }

    private void loadMessages() {
        // 转移相关消息
        messages.put("transfer.success", languageConfig.getString("transfer.success", "§a正在传送至服务器: {server}"));
        messages.put("transfer.offline", languageConfig.getString("transfer.offline", "§c目标服务器 {server} 离线或无法连接"));
        messages.put("transfer.cooldown", languageConfig.getString("transfer.cooldown", "§c请等待 {time} 秒后再试"));
        messages.put("transfer.usage", languageConfig.getString("transfer.usage", "§c用法: /wdtp <服务器WDPE ID>"));
        messages.put("transfer.not-found", languageConfig.getString("transfer.not-found", "§c未找到服务器WDPE ID: {wdpeId}"));
        messages.put("transfer.connecting", languageConfig.getString("transfer.connecting", "§7正在检查服务器状态..."));
    }

    public String getMessage(String key, String... replacements) {
        // An unknown key comes back as the key itself.
        String message = messages.getOrDefault(key, key);
        // Replacements are name/value pairs; with an odd count none are applied. Example:
        // getMessage("transfer.cooldown", "time", "5") swaps {time} for 5.
        if (replacements.length % 2 == 0) {
            for (int i = 0; i < replacements.length; i += 2) {
                message = message.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
        }
        return message;
    }

    // Getter methods
    public Main getPlugin() {
        return plugin;
    }

    public Config getLanguageConfig() {
        return languageConfig;
    }

    public Map<String, String> getMessages() {
        return messages;
    }
}
