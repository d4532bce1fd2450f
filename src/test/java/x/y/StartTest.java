/*
 * Loads the plug-in into the stub server, records its log and standard output, then enables it and
 * checks that enabling fails. After that, the plug-in stays disabled, a severe log entry carries
 * an IllegalArgumentException cause, a typed command is refused, and two classes named by the test
 * throw NoClassDefFoundError when used.
 */
package x.y;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void licenceGateKeepsThePlugInFromEnabling(@TempDir Path folder) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(StartTest.class.getClassLoader(), folder.toFile());
        List<LogRecord> log = new ArrayList<>();
        // The handler keeps every record, so the level and cause of the first one logged can be
        // checked.
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        PrintStream standardOut = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // The stub console prints to System.out, so standard output is captured to read what the
        // console is sent.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            assertInstanceOf(f.class, plugin);
            Bukkit.getPluginManager().enablePlugin(plugin);
            assertFalse(plugin.isEnabled());
            assertEquals(Level.SEVERE, log.get(0).getLevel());
            assertInstanceOf(IllegalArgumentException.class, log.get(0).getThrown().getCause());
            // The stub's PluginCommand refuses a disabled plug-in with "Cannot run /lagguard:
            // plug-in AetherLagGuard is disabled.", which holds the text checked next.
            assertFalse(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lagguard status"));
            assertTrue(console.toString(StandardCharsets.UTF_8).contains("AetherLagGuard is disabled"));
            // the gates themselves stay shut
            assertThrows(NoClassDefFoundError.class, B::allowCoreTick);
            assertThrows(NoClassDefFoundError.class, () -> new LicenseCommand().onCommand(Bukkit.getConsoleSender(), null, "license", new String[0]));
        } finally {
            // Restores output and clears the static plug-in manager, so later tests in the same
            // run start without this plug-in.
            System.setOut(standardOut);
            plugin.getLogger().setLevel(Level.OFF);
            Bukkit.getPluginManager().clearPlugins();
        }
    }
}
