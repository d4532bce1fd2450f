/*
 * Runs ChunkAnalyzer scans end to end. requestScan starts a scan over the loaded chunks and tick
 * advances it a few chunks at a time. Each finished snapshot is scored, ranked by top and passed
 * to the incident tracker. The console output captured by the Harness shows the start, busy and
 * finish messages. The second test plants an outdated snapshot in the analyzer's private map and
 * checks that the automatic scan, due 100 ticks after the starting tick, drops it.
 */
package x.y;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanTest {
    @Test
    void requestedScanScoresChunksAndTopOrdersThem(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            // 80 items go into chunk 0 and 10 primed TNT into chunk 1; these are the only loaded
            // chunks, hence "2" in the start message.
            for (int i = 0; i < 80; i++) new Item(h.at(0, 0), new ItemStack(Material.DIAMOND, 1));
            for (int i = 0; i < 10; i++) new TNTPrimed(h.at(1, 0));
            CommandSender console = Bukkit.getConsoleSender();
            assertTrue(h.analyzer.requestScan(console));
            // A request while a scan is running returns false and reports progress, which is still
            // 0/2 because no tick has run yet.
            assertFalse(h.analyzer.requestScan(console));
            // a few chunks a tick, within the time budget
            h.finishScan();
            assertFalse(h.analyzer.isScanning());
            String said = h.console();
            assertTrue(said.contains("Запущено щадящее сканирование 2 загруженных чанков."), said);
            assertTrue(said.contains("Сканирование уже идёт: 0/2 чанков."), said);
            assertTrue(said.contains("Сканирование завершено: 2 чанков, подозрительных: 1."), said);

            List<ChunkSnapshot> top = h.analyzer.top(10);
            // top orders by score, highest first: 82 for the TNT chunk, then 26 for the item
            // chunk.
            ChunkSnapshot tnt = top.get(0);
            assertEquals(82, tnt.score());
            assertEquals(ChunkSnapshot.Severity.CRITICAL, tnt.severity());
            assertEquals(10, tnt.primedTnt());
            assertEquals(List.of("активированного TNT: 10"), tnt.reasons());
            assertEquals(List.of(ChunkSnapshot.ActionType.TNT, ChunkSnapshot.ActionType.UNLOAD), tnt.proposedActions());
            ChunkSnapshot items = top.get(1);
            assertEquals(26, items.score());
            assertEquals(ChunkSnapshot.Severity.LOW, items.severity());
            assertEquals(80, items.droppedItems());
            // All 80 entities in chunk 0 are items, so the two counts match.
            assertEquals(80, items.totalEntities());
            assertEquals(List.of("предметов на земле: 80"), items.reasons());
            assertEquals(List.of(ChunkSnapshot.ActionType.MERGE, ChunkSnapshot.ActionType.UNLOAD), items.proposedActions());
            // 82 is over the incident score but under the score that alerts without load
            assertEquals(0, h.incidents.openCount());
        }
    }

    @Test
    void automaticScanComesDueAndOldSnapshotsExpire(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            h.at(0, 0);
            int tick = Bukkit.getCurrentTick();
            @SuppressWarnings("unchecked")
            Map<ChunkKey, ChunkSnapshot> snapshots = (Map<ChunkKey, ChunkSnapshot>) Harness.get(h.analyzer, "snapshots");
            ChunkKey old = new ChunkKey(h.world.getUID(), 9, 9);
            // The copy gets key (9, 9), a chunk never loaded, and a scan time 11 minutes in the
            // past.
            snapshots.put(old, Harness.with(h.snapshot(9, 10), "key", old, "scannedAtMillis", System.currentTimeMillis() - 11 * 60_000L));
            // At 99 ticks after the start no automatic scan has begun.
            h.analyzer.tick(tick + 99);
            assertFalse(h.analyzer.isScanning());
            // At 100 ticks the scan is due. With only chunk (0, 0) loaded it finishes within this
            // one call, and the outdated snapshot is dropped, leaving one.
            h.analyzer.tick(tick + 100);
            assertNotNull(h.analyzer.snapshot(ChunkKey.of(h.at(0, 0))));
            assertNull(h.analyzer.snapshot(old));
            assertEquals(1, h.analyzer.snapshotCount());
        }
    }

}
