/*
 * Exercises IncidentTracker through a Harness. consider takes a snapshot and, depending on its
 * score, the server metrics and any cooldown on its chunk, opens or updates an incident. When it
 * does, it alerts players holding the alert permission and writes to the console and the audit
 * file. deny, ignore and tick close incidents in their own statuses, and AlertPresenter builds
 * clickable buttons for proposed actions. Each test sets its limits through Harness overrides and
 * runs over its own temporary folder.
 */
package x.y;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Every incident id reads as "" (its format is hidden), so find("") gives the newest incident.
class IncidentTest {
    @Test
    void snapshotOverTheScoresOpensOneIncidentAndAlerts(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            // Neither player is an operator. Only admin holds "alerts", which Harness.settings
            // makes the alert permission, so the title, sound and chat go to admin alone.
            Player admin = h.player("admin", false, 0, "alerts");
            Player guest = h.player("guest", false, 0);
            h.incidents.consider(h.snapshot(0, 95, ChunkSnapshot.ActionType.UNLOAD));
            assertEquals(1, h.incidents.openCount());
            assertEquals(1, admin.titles().size());
            assertEquals(List.of(Sound.ENTITY_WITHER_SPAWN), admin.sounds());
            assertTrue(admin.chat().contains("критическая • score 95/100"), admin.chat());
            // Block 8, 8 is the centre of chunk (0, 0): 0 * 16 + 8 on each axis.
            assertTrue(admin.chat().contains("world [chunk 0, 0] [block 8, 8]"), admin.chat());
            assertTrue(h.console().contains("критическая • score 95/100"), h.console());
            assertTrue(guest.messages().isEmpty() && guest.titles().isEmpty() && guest.sounds().isEmpty());

            // the same chunk again: the incident takes the new snapshot, and no reminder comes before reminderSeconds
            h.incidents.consider(h.snapshot(0, 97, ChunkSnapshot.ActionType.UNLOAD));
            // The same world and chunk (0, 0) give the same key, so the tracker updates the open
            // incident instead of opening a second one.
            assertEquals(1, h.incidents.openCount());
            assertEquals(97, h.incidents.find("").snapshot().score());
            assertEquals(1, admin.titles().size());
        }
    }

    @Test
    void remindersComeAgainOnlyWhenTheScoreHolds(@TempDir Path folder) throws Exception {
        // With reminderSeconds at 0 a reminder is due on every consider call.
        try (Harness h = new Harness(folder, "reminderSeconds", 0)) {
            Player admin = h.player("admin", false, 0, "alerts");
            h.incidents.consider(h.snapshot(0, 95));
            h.incidents.consider(h.snapshot(0, 95));
            // The opening alert plus one reminder at the unchanged score of 95 make two titles.
            assertEquals(2, admin.titles().size());
            h.incidents.consider(h.snapshot(0, 90));
            // A lower score (90 after 95) brings no further title, even though the interval allows
            // one.
            assertEquals(2, admin.titles().size());
        }
    }

    @Test
    void lowScoresOpenIncidentsOnlyUnderLoad(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            // Under the default metrics a score of 50 opens nothing.
            h.incidents.consider(h.snapshot(0, 50));
            assertEquals(0, h.incidents.openCount());
            // The plugin's metrics field is replaced directly. After that, 30 still opens nothing
            // while 50 does, so under these readings the threshold lies between 30 and 50.
            Harness.set(h.plugin, "metrics", new ServerMetrics(20.0, 20.0, 20.0, 70.0, 0, 0));
            h.incidents.consider(h.snapshot(1, 30));
            assertEquals(0, h.incidents.openCount());
            h.incidents.consider(h.snapshot(0, 50));
            assertEquals(1, h.incidents.openCount());
        }
    }

    @Test
    void denyAndIgnoreCloseTheIncidentAndStartACooldown(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            h.incidents.consider(h.snapshot(0, 95));
            Incident denied = h.incidents.find("");
            // deny succeeds only on an open incident; the second call on the same incident returns
            // false.
            assertTrue(h.incidents.deny(denied, "admin"));
            assertEquals(Incident.Status.DENIED, denied.status());
            assertFalse(h.incidents.deny(denied, "admin"));
            // Right after the denial, chunk 0 opens nothing even at 95, because a cooldown now
            // holds that chunk.
            h.incidents.consider(h.snapshot(0, 95));
            assertEquals(0, h.incidents.openCount());

            // Chunk 1 has no cooldown, so it opens a fresh incident.
            h.incidents.consider(h.snapshot(1, 95));
            Incident ignored = h.incidents.find("");
            assertTrue(h.incidents.ignore(ignored, "admin", 30));
            assertEquals(Incident.Status.IGNORED, ignored.status());
            assertTrue(ignored.resolution().contains("admin"));
            h.incidents.consider(h.snapshot(1, 95));
            assertEquals(0, h.incidents.openCount());
            // openIncidents agrees with openCount: closed incidents are left out.
            assertTrue(h.incidents.openIncidents().isEmpty());
        }
    }

    @Test
    void tickExpiresOldIncidents(@TempDir Path folder) throws Exception {
        // With expiry at 0 minutes the first tick already finds the incident overdue.
        try (Harness h = new Harness(folder, "incidentExpiresMinutes", 0)) {
            h.incidents.consider(h.snapshot(0, 95));
            h.incidents.tick();
            // The expired incident can still be found; it just no longer counts as open.
            assertEquals(Incident.Status.EXPIRED, h.incidents.find("").status());
            assertEquals(0, h.incidents.openCount());
        }
    }

    @Test
    void noMoreThanTheMaximumStayOpen(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder, "maximumOpenIncidents", 2)) {
            // Three distinct chunks at 95 are offered, but the third is not opened once two are
            // open.
            for (int chunk = 0; chunk < 3; chunk++) h.incidents.consider(h.snapshot(chunk, 95));
            assertEquals(2, h.incidents.openCount());
        }
    }

    @Test
    void actionButtonsSuggestTheApproveCommand(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            // Harness.incident gives the id "", so the suggested command below has two spaces:
            // "/lagguard approve " + "" + " merge".
            Incident incident = h.incident(0, ChunkSnapshot.ActionType.MERGE, ChunkSnapshot.ActionType.TNT);
            Component merge = h.alerts.actionButton(incident, ChunkSnapshot.ActionType.MERGE);
            // SUGGEST_COMMAND puts the text into the player's chat box instead of running it.
            assertEquals(ClickEvent.Action.SUGGEST_COMMAND, merge.clickEvent().action());
            assertEquals("/lagguard approve  merge", merge.clickEvent().value());
            assertEquals(NamedTextColor.GOLD, merge.color());
            assertEquals("[ОБЪЕДИНИТЬ]", PlainTextComponentSerializer.plainText().serialize(merge));
            // Buttons are coloured per action: MERGE is gold and TNT red.
            assertEquals(NamedTextColor.RED, h.alerts.actionButton(incident, ChunkSnapshot.ActionType.TNT).color());
        }
    }

    @Test
    void eachIncidentEventAppendsOneAuditLine(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            h.incidents.consider(h.snapshot(0, 95));
            h.incidents.deny(h.incidents.find(""), "admin");
            // "audit.log" comes from Harness.settings and is resolved inside the plugin's data
            // folder.
            Path audit = h.plugin.getDataFolder().toPath().resolve("audit.log");
            List<String> lines = List.of();
            // Audit lines are written asynchronously, so this polls up to 100 × 20 ms = 2 s until
            // both lines appear.
            for (int wait = 0; wait < 100 && lines.size() < 2; wait++) {
                Thread.sleep(20);
                if (Files.exists(audit)) lines = Files.readAllLines(audit);
            }
            // One line for the opening and one for the denial.
            assertEquals(2, lines.size());
            // Fields are joined by " | ". incident= is empty because the id is "", and the actor,
            // chunk and score come from the deny call and the snapshot.
            assertTrue(lines.get(1).contains(" | incident= | actor=admin | world=" + h.world.getUID() + " | chunk=0,0 | score=95 | "), lines.get(1));
        }
    }
}
