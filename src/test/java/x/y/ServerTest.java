/*
 * Tests load detection, incident broadcasts and Settings defaults against the in-memory Bukkit
 * stub; the first two tests run in a Harness over a temporary folder, which try-with-resources
 * closes.
 */
package x.y;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {
    @Test
    void slowTicksPutTheServerUnderLoad(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder, "overloadMspt", 1.0, "overloadConfirmSeconds", 1)) {
            // A hundred fast ticks fill the stub's window of the last 100 tick times, so the
            // update below is expected to see no load.
            for (int tick = 0; tick < 100; tick++) Bukkit.tick();
            Harness.call(h.plugin, "updateMetrics");
            assertFalse(h.plugin.isUnderLoad());
            // If the task runs on the next tick, that tick lasts at least 150 ms. Averaged over
            // the 100-tick window, this lifts the mean by at least 1.5 ms, past the 1.0 threshold
            // set above.
            Bukkit.getScheduler().runTaskTimer(h.plugin, () -> {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }, 1L, 1L);
            Bukkit.tick();
            Harness.call(h.plugin, "updateMetrics");
            assertTrue(h.plugin.metrics().mspt() >= 1.0);
            assertEquals(1, h.plugin.metrics().overloadSeconds());
            assertTrue(h.plugin.isUnderLoad());
        }
    }

    @Test
    void resolutionIsBroadcastToAlertedPlayersAndTheConsole(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            Player admin = h.player("admin", false, 0, "alerts");
            Player guest = h.player("guest", false, 0);
            h.plugin.broadcastResolution(h.incident(0), "admin", "unloaded");
            // Only admin, who holds the alerts permission, receives the line. The console is
            // matched with contains because it can hold other output.
            assertEquals("[AetherLagGuard]  решён пользователем admin: unloaded\n", admin.chat());
            assertTrue(guest.messages().isEmpty());
            assertTrue(h.console().contains("[AetherLagGuard]  решён пользователем admin: unloaded"));
        }
    }

    @Test
    void settingsTakeTheirDefaultsInCode(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("config.yml");
        // The file sets warmupSeconds to 5 and scan.intervalSeconds to 1, yet the test expects the
        // same Settings as an empty configuration.
        Files.writeString(file, "warmupSeconds: 5\nscan:\n  intervalSeconds: 1\n");
        Settings settings = Settings.from(YamlConfiguration.loadConfiguration(file.toFile()));
        assertEquals(Settings.from(new YamlConfiguration()), settings);
        assertEquals(30, settings.warmupSeconds());
        // 30 seconds at 20 ticks a second gives 600 ticks, and the time budget of 1,500,000 ns is
        // 1.5 ms.
        assertEquals(30 * 20, settings.scanIntervalTicks());
        assertEquals(1_500_000L, settings.scanTimeBudgetNanos());
        assertEquals(60 * 20, settings.oldProjectileAgeTicks());
        assertEquals(100, settings.thresholds().totalEntitiesWarning());
    }
}
