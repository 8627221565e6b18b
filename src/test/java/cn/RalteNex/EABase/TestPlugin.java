package cn.RalteNex.EABase;

import cn.RalteNex.EABase.listeners.LobbyWorldListener;
import cn.nukkit.Server;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.event.Event;
import cn.nukkit.plugin.JavaPluginLoader;
import cn.nukkit.plugin.PluginDescription;
import org.mockito.ArgumentCaptor;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.verify;

/**
 * Loads and enables the plug-in once for the whole test run, as PowerNukkit's loader does, against
 * the local MariaDB of MySQL.yml. Once only, because AccountManager reads Main.getInstance() once.
 */
public final class TestPlugin {
    public static final File DATA_FOLDER = new File("target/test-plugin");
    private static Main main;
    private static LobbyWorldListener listener;

    public static synchronized Main enable() throws Exception {
        if (main != null) {
            return main;
        }
        if (DATA_FOLDER.exists()) {
            try (Stream<Path> files = Files.walk(DATA_FOLDER.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Server server = Server.getInstance();
        main = new Main();
        JavaPluginLoader loader = new JavaPluginLoader(server);
        String yml = new String(Files.readAllBytes(Paths.get("target/classes/plugin.yml")), "UTF-8");
        main.init(loader, server, new PluginDescription(yml), DATA_FOLDER, new File("target/classes"));
        // The mocked plugin manager does not register plugin.yml's commands, and the mocked
        // scheduler runs nothing: both are done here as the server would.
        doReturn(new PluginCommand<>("wdtp", main)).when(server).getPluginCommand("wdtp");
        lenient().when(server.getScheduler().scheduleTask(any(), any(Runnable.class))).thenAnswer(call -> {
            ((Runnable) call.getArgument(1)).run();
            return null;
        });
        lenient().when(server.getScheduler().scheduleDelayedTask(any(), any(Runnable.class), anyInt())).thenAnswer(call -> {
            ((Runnable) call.getArgument(1)).run();
            return null;
        });
        main.onLoad();
        loader.enablePlugin(main);
        ArgumentCaptor<LobbyWorldListener> registered = ArgumentCaptor.forClass(LobbyWorldListener.class);
        verify(server.getPluginManager()).registerEvents(registered.capture(), eq(main));
        listener = registered.getValue();
        return main;
    }

    /**
     * Hands the event to the registered listener's handler for its type, as the plugin manager does.
     */
    public static <T extends Event> T fire(T event) throws Exception {
        for (Method handler : LobbyWorldListener.class.getMethods()) {
            if (handler.getParameterCount() == 1 && handler.getParameterTypes()[0] == event.getClass()) {
                handler.invoke(listener, event);
            }
        }
        return event;
    }
}
