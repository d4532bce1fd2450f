/*
 * Counts activity per chunk from Bukkit events into tick buckets and adds up the recent buckets on
 * request. Each listener turns its event into a chunk key and a kind index, and count adds one to
 * that kind in the bucket for the current server tick. snapshot adds up the buckets from the
 * window's first bucket onward, and cleanup deletes the older ones. Both read the bucket and
 * window lengths from settings at call time.
 */
package x.y;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;

/**
 * Counts block and entity activity per chunk in buckets of server ticks, over a sliding window.
 */
public final class ActivityTracker implements Listener {
    /**
     * Indexes into each bucket's six-slot count array; snapshot reads the slots back into the
     * record in this order.
     */
    private static final int REDSTONE = 0, PISTONS = 1, HOPPER_TRANSFERS = 2, DISPENSERS = 3, ENTITY_SPAWNS = 4, EXPLOSIONS = 5;

    public record ActivitySnapshot(int redstone, int pistons, int hopperTransfers, int dispensers, int entitySpawns, int explosions) {
    }

    // chunk -> bucket number -> counts by kind
    private final Map<ChunkKey, TreeMap<Integer, int[]>> buckets = new HashMap<>();
    /**
     * Volatile, so a Settings set by updateSettings is seen by the next read on any thread.
     */
    private volatile Settings settings;

    public ActivityTracker(Settings settings) {
        this.settings = settings;
    }

    public void updateSettings(Settings settings) {
        this.settings = settings;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRedstone(BlockRedstoneEvent event) { count(ChunkKey.of(event.getBlock()), REDSTONE); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) { count(ChunkKey.of(event.getBlock()), PISTONS); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) { count(ChunkKey.of(event.getBlock()), PISTONS); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        // The source inventory's location is tried first and the destination's is used when the
        // source has none; a move with neither is not counted.
        Location location = event.getSource().getLocation();
        if (location == null) location = event.getDestination().getLocation();
        if (location != null) count(ChunkKey.of(location), HOPPER_TRANSFERS);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) { count(ChunkKey.of(event.getBlock()), DISPENSERS); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent event) { count(ChunkKey.of(event.getLocation()), ENTITY_SPAWNS); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) { count(ChunkKey.of(event.getLocation()), EXPLOSIONS); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) { count(ChunkKey.of(event.getBlock()), EXPLOSIONS); }

    private void count(ChunkKey key, int kind) {
        // Bucket numbers are tick divided by the bucket length: with 10-second buckets (200
        // ticks), tick 1234 falls in bucket 6, which covers ticks 1200 to 1399.
        int bucket = Bukkit.getCurrentTick() / bucketTicks();
        buckets.computeIfAbsent(key, ignored -> new TreeMap<>()).computeIfAbsent(bucket, ignored -> new int[6])[kind]++;
    }

    public ActivitySnapshot snapshot(ChunkKey key, int tick) {
        int[] sum = new int[6];
        TreeMap<Integer, int[]> chunk = buckets.get(key);
        if (chunk != null) {
            // tailMap has no upper bound, so buckets later than the given tick are added too; a
            // chunk with no map gives all zeros.
            for (int[] counts : chunk.tailMap(firstBucket(tick), true).values()) {
                for (int i = 0; i < sum.length; i++) sum[i] += counts[i];
            }
        }
        return new ActivitySnapshot(sum[REDSTONE], sum[PISTONS], sum[HOPPER_TRANSFERS], sum[DISPENSERS], sum[ENTITY_SPAWNS], sum[EXPLOSIONS]);
    }

    /** Drops the buckets that have left the window, and the chunks left with none. */
    public void cleanup(int tick) {
        int first = firstBucket(tick);
        // headMap(first) excludes first, so the oldest bucket still in the window stays; the chunk
        // maps emptied here are removed next.
        buckets.values().forEach(chunk -> chunk.headMap(first).clear());
        buckets.values().removeIf(Map::isEmpty);
    }

    private int bucketTicks() {
        // Twenty server ticks per second; a bucket length of zero would make the division in count
        // and firstBucket throw ArithmeticException.
        return settings.activityBucketSeconds() * 20;
    }

    // The oldest bucket that still ends inside the window of activityWindowSeconds before the tick.
    private int firstBucket(int tick) {
        // Example with a 60-second window and 200-tick buckets: at tick 1500 the first bucket is
        // floorDiv(300, 200) = 1, and at tick 100 floorDiv(-1100, 200) gives -6 where plain
        // division would give -5.
        return Math.floorDiv(tick - settings.activityWindowSeconds() * 20, bucketTicks());
    }
}
