/*
 * Checks, on the plugin instance shared through TestPlugin, that enabling writes the four resource
 * files, connects to the database, registers the lobby listener and binds WdtpCommand to /wdtp. It
 * also checks how language messages fill their placeholders.
 */
package cn.RalteNex.EABase;

import cn.RalteNex.EABase.command.WdtpCommand;
import cn.RalteNex.EABase.listeners.LobbyWorldListener;
import cn.RalteNex.EABase.manager.LanguageManager;
import cn.nukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.powernukkit.tests.junit.jupiter.PowerNukkitExtension;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

@ExtendWith(PowerNukkitExtension.class)
class MainTest {
    @Test
    void enableWritesFilesAndRegistersListenerAndCommand() throws Exception {
        Main main = TestPlugin.enable();
        for (String name : new String[]{"config.yml", "lang/zh_CN.yml", "lobbyItem.yml", "MySQL.yml"}) {
            assertTrue(new File(TestPlugin.DATA_FOLDER, name).isFile(), name);
        }
        // Needs the database named in MySQL.yml to be reachable.
        assertTrue(main.getMySQLUtils().isConnected());
        verify(main.getServer().getPluginManager()).registerEvents(any(LobbyWorldListener.class), eq(main));
        assertInstanceOf(WdtpCommand.class, ((PluginCommand<?>) main.getCommand("wdtp")).getExecutor());
    }

    @Test
    void languageFillsPlaceholderPairs() throws Exception {
        LanguageManager lang = TestPlugin.enable().getLanguageManager();
        // Placeholders are given as key and value pairs, so time and 5 replace {time}.
        assertEquals("§c请等待 5 秒后再试", lang.getMessage("transfer.cooldown", "time", "5"));
        // A key with no value leaves the placeholder as written.
        assertEquals("§c请等待 {time} 秒后再试", lang.getMessage("transfer.cooldown", "time"));
        // An unknown key comes back unchanged.
        assertEquals("no.such.key", lang.getMessage("no.such.key"));
    }
}
