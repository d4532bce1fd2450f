/*
 * Drives the command handlers against a test harness and checks the chat and console text, the
 * incident state and tab completion. Incidents come straight from made-up snapshots fed to the
 * incident tracker. The admin players pass the permission checks and the guest players are
 * refused.
 */
package x.y;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// onCommand starts at the licence gate, so each sub-command's handler is called as onCommand would call it past the gate.
// Sub-command names, permissions and incident ids are hidden and read as "".
class CommandTest {
    /**
     * A handler with no arguments is called without an argument array, so each handler is reached
     * through its own parameter list.
     */
    private static void run(Harness h, String handler, CommandSender sender, String... args) throws Exception {
        if (args.length == 0) Harness.call(h.command, handler, sender);
        else Harness.call(h.command, handler, sender, args);
    }

    @Test
    void statusTopIncidentsAndHelpShowTheGuard(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            Player admin = h.player("admin", true, 2);
            // Before any scan there are no snapshots, and top answers with a single message.
            run(h, "sendTop", admin, "top");
            assertEquals(1, admin.messages().size());
            // Ten primed TNT in chunk 0,0 give the TNT score floor of 82 from the analyzer, which
            // the top line below expects.
            for (int i = 0; i < 10; i++) new TNTPrimed(h.at(0, 0));
            h.scan(admin);
            h.incidents.consider(h.snapshot(1, 95));

            // Cleared so that the count at the end covers only the four handlers below.
            admin.messages().clear();
            run(h, "sendStatus", admin);
            run(h, "sendTop", admin, "top", "1");
            run(h, "sendIncidents", admin);
            run(h, "sendHelp", admin);
            String chat = admin.chat();
            assertTrue(chat.contains("Нагрузка подряд: 0 сек. | Инцидентов: 1 | Карантинов: 0"), chat);
            assertTrue(chat.contains("Снимков чанков: 2"), chat);
            // Each primed TNT counts as an entity, hence entities=10, and reaching the TNT
            // threshold makes the chunk critical.
            assertTrue(chat.contains("1. score 82 | критическая | world [chunk 0, 0] [block 8, 8] | entities=10 redstone=0 hoppers=0"), chat);
            // A top limit of 1 lists a single line.
            assertFalse(chat.contains("2. score"), chat);
            assertTrue(chat.contains(" | score 95 | world [chunk 1, 0]"), chat);
            // The total is the sum of the messages from the four handlers.
            assertEquals(5 + 2 + 2 + 10, admin.messages().size());
        }
    }

    @Test
    void inspectShowsTheIncidentAndItsActions(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            CommandSender console = Bukkit.getConsoleSender();
            h.incidents.consider(h.snapshot(0, 95, ChunkSnapshot.ActionType.MERGE, ChunkSnapshot.ActionType.UNLOAD));
            run(h, "inspect", console, "inspect", "");
            // The first lookup finds the incident; this unknown id gets the not-found line.
            run(h, "inspect", console, "inspect", "X-1");
            String said = h.console();
            // The score and its severity label are printed with no space between them.
            assertTrue(said.contains("Score: 95критическая"), said);
            assertTrue(said.contains("Причины: reason"), said);
            // Actions appear as upper-case labels, in the snapshot's order.
            assertTrue(said.contains("[ОБЪЕДИНИТЬ] [ВЫГРУЗИТЬ]"), said);
            assertTrue(said.contains("Инцидент X-1 не найден."), said);
        }
    }

    @Test
    void tpTakesAPlayerToSafeGroundInTheChunk(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            h.incidents.consider(h.snapshot(0, 95));
            // Stone below 8, 64, 8 gives solid ground, so the admin lands at y 64 inside chunk
            // 0,0.
            h.world.getBlockAt(8, 63, 8).setType(Material.STONE);
            Player admin = h.player("admin", true, 3);
            Player guest = h.player("guest", false, 3);
            run(h, "teleport", admin, "tp", "");
            assertEquals(ChunkKey.of(h.at(0, 0)), ChunkKey.of(admin.getLocation()));
            assertEquals(64.0, admin.getLocation().getY());
            assertTrue(admin.chat().startsWith("Телепорт к ."), admin.chat());
            run(h, "teleport", guest, "tp", "");
            assertEquals("Нет права: \n", guest.chat());
            run(h, "teleport", Bukkit.getConsoleSender(), "tp", "");
            assertTrue(h.console().endsWith("\n"));
        }
    }

    @Test
    void approveAppliesTheActionAndResolvesTheIncident(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            h.at(0, 0);
            h.incidents.consider(h.snapshot(0, 95, ChunkSnapshot.ActionType.UNLOAD));
            Incident incident = h.incidents.find("");
            Player admin = h.player("admin", true, 3);
            Player guest = h.player("guest", false, 3);
            // The guest is refused. The admin's calls, one with no action and one with the unknown
            // action "explode", each get one message and leave the incident open.
            run(h, "approve", guest, "approve", "", "unload");
            run(h, "approve", admin, "approve", "");
            run(h, "approve", admin, "approve", "", "explode");
            assertTrue(incident.isOpen());
            assertTrue(guest.chat().startsWith("Нет права: "), guest.chat());
            assertEquals(2, admin.messages().size());

            // Upper-case UNLOAD works because ActionType.parse ignores case; the chunk is unloaded
            // and the resolution names the actor.
            run(h, "approve", admin, "approve", "", "UNLOAD");
            assertEquals(Incident.Status.RESOLVED, incident.status());
            assertFalse(h.world.isChunkLoaded(0, 0));
            assertTrue(incident.resolution().contains("admin"));
        }
    }

    @Test
    void denyAndIgnoreCloseTheIncident(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            Player admin = h.player("admin", true, 3);
            h.incidents.consider(h.snapshot(0, 95));
            // The call without an id denies nothing; the next call denies the first incident.
            run(h, "deny", admin, "deny");
            run(h, "deny", admin, "deny", "");
            h.incidents.consider(h.snapshot(1, 95));
            // Ignoring the second incident for 30 closes it too, so no open incident is left.
            run(h, "ignore", admin, "ignore", "", "30");
            assertEquals(List.of(), h.incidents.openIncidents());
            // The double space is where the incident id is printed.
            assertTrue(admin.chat().contains("Инцидент  отклонён."), admin.chat());
            assertTrue(admin.chat().contains("Чанк инцидента  игнорируется 30"), admin.chat());
        }
    }

    @Test
    void reloadReadsTheSettingsAgain(@TempDir Path folder) throws Exception {
        // The harness starts with warmupSeconds set to 5; reload reads the settings again and gets
        // 30.
        try (Harness h = new Harness(folder, "warmupSeconds", 5)) {
            run(h, "reload", Bukkit.getConsoleSender());
            assertEquals(30, h.plugin.settings().warmupSeconds());
        }
    }

    @Test
    void tabCompletionOffersSubCommandsIncidentsAndActions(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            CommandSender console = Bukkit.getConsoleSender();
            // Eleven sub-command names are offered for an empty first word, and "st" matches none
            // of them.
            assertEquals(11, h.command.onTabComplete(console, null, "lagguard", new String[]{""}).size());
            assertTrue(h.command.onTabComplete(console, null, "lagguard", new String[]{"st"}).isEmpty());
            assertTrue(h.command.onTabComplete(console, null, "lagguard", new String[]{"", ""}).isEmpty());
            h.incidents.consider(h.snapshot(0, 95));
            // A second word gets no suggestions until an incident exists; then it gets that
            // incident's id.
            assertEquals(List.of(""), h.command.onTabComplete(console, null, "lagguard", new String[]{"", ""}));
            // The third word offers the five action types.
            assertEquals(5, h.command.onTabComplete(console, null, "lagguard", new String[]{"", "", ""}).size());
        }
    }
}
