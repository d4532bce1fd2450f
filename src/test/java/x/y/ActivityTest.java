/*
 * Fires one of each tracked event into a single chunk through the plugin manager. It then checks
 * the added-up counts, a neighbouring chunk, both edges of the window, and cleanup.
 */
package x.y;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Monster;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivityTest {
    private static final ActivityTracker.ActivitySnapshot NONE = new ActivityTracker.ActivitySnapshot(0, 0, 0, 0, 0, 0);

    @Test
    void eventsAreCountedPerChunkOverTheWindow(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            PluginManager events = Bukkit.getPluginManager();
            Location here = h.at(0, 0);
            Block block = h.world.getBlockAt(8, 64, 8);
            int tick = Bukkit.getCurrentTick();
            events.callEvent(new BlockRedstoneEvent(block, 0, 15));
            events.callEvent(new BlockPistonExtendEvent(block));
            events.callEvent(new BlockPistonRetractEvent(block));
            // The source inventory has no location, so the tracker falls back to the
            // destination's.
            events.callEvent(new InventoryMoveItemEvent(new Inventory(null), new Inventory(here)));
            events.callEvent(new BlockDispenseEvent(block));
            events.callEvent(new EntitySpawnEvent(new Monster(here)));
            events.callEvent(new EntityExplodeEvent(new TNTPrimed(here)));
            events.callEvent(new BlockExplodeEvent(block));

            ChunkKey chunk = ChunkKey.of(here);
            // Pistons and explosions count 2 because extend and retract share a kind, and so do
            // entity and block explosions.
            ActivityTracker.ActivitySnapshot counted = new ActivityTracker.ActivitySnapshot(1, 2, 1, 1, 1, 2);
            assertEquals(counted, h.activity.snapshot(chunk, tick));
            // The neighbouring chunk had no events.
            assertEquals(NONE, h.activity.snapshot(ChunkKey.of(h.at(1, 0)), tick));
            // a 60 s window in buckets of 10 s: the counts stay for a whole window, then leave it with their bucket
            assertEquals(counted, h.activity.snapshot(chunk, tick + 1200));
            // 1400 ticks later, the window's first bucket is the one after the events' bucket,
            // whatever the starting tick.
            assertEquals(NONE, h.activity.snapshot(chunk, tick + 1400));

            // Cleanup at the starting tick keeps every bucket still in the window.
            h.activity.cleanup(tick);
            assertEquals(counted, h.activity.snapshot(chunk, tick));
            h.activity.cleanup(tick + 1400);
            // Once the bucket is deleted the counts are gone, even when asked for at the original
            // tick.
            assertEquals(NONE, h.activity.snapshot(chunk, tick));
        }
    }
}
