/*
 * Applies one chosen corrective action to a chunk named by an open incident, and enforces a timed
 * quarantine by freezing redstone and cancelling pistons, hopper moves, dispensers, primed TNT or
 * falling-block spawns and explosions inside quarantined chunks. apply validates the request,
 * resolves the world and dispatches to a single action method, which reports back through a Result
 * holding a success flag and a message. The quarantine map, from chunk key to ending server tick,
 * is written by quarantine(), read by quarantined() in every handler, and purged by tick(). The
 * merge action combines nearby identical, unmarked dropped items and XP orbs while keeping their
 * total amounts.
 */
package x.y;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Trident;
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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class ChunkGuard implements Listener {
    private final f plugin;
    /**
     * Values are absolute server ticks; an entry is active only while it is greater than the
     * current tick, so expired entries are ignored until tick() removes them.
     */
    private final Map<ChunkKey, Integer> quarantinedUntilTick = new HashMap<>();

    public ChunkGuard(f plugin) { this.plugin = plugin; }

    /**
     * Checks run in order: incident open, action among the snapshot's proposed actions, world
     * loaded; each failure returns an H.d message and changes nothing. The switch has no default,
     * so adding an ActionType constant stops compilation here until it is handled.
     */
    public Result apply(Incident incident, ChunkSnapshot.ActionType requestedAction, String actor) {
        if (incident == null || !incident.isOpen()) {
            return Result.failure(H.d(
                    "",
                    -1190657747));
        }
        if (!incident.snapshot().proposedActions().contains(requestedAction)) {
            return Result.failure(H.d(
                    "",
                    -1655834700));
        }
        World world = Bukkit.getWorld(incident.snapshot().key().worldId());
        if (world == null) return Result.failure(H.d("", 1468634228));
        ChunkKey key = incident.snapshot().key();
        return switch (requestedAction) {
            case QUARANTINE -> quarantine(key);
            case UNLOAD -> requestUnload(world, key);
            case TNT -> neutralizeTnt(world, key);
            case PROJECTILES -> removeOldProjectiles(world, key);
            case MERGE -> merge(world, key);
        };
    }

    private Result quarantine(ChunkKey key) {
        // Seconds become ticks at 20 per second, e.g. 300 seconds requested at tick 1000 ends at
        // tick 7000; repeating the action on the same key overwrites the end tick.
        int until = Bukkit.getCurrentTick() + plugin.settings().quarantineSeconds() * 20;
        quarantinedUntilTick.put(key, until);
        return Result.success("Чанк помещён в обратимый карантин на " + plugin.settings().quarantineSeconds() + " сек. Блоки не изменялись.");
    }

    private Result requestUnload(World world, ChunkKey key) {
        // Unloading is refused if the chunk is not loaded, a player stands in it, it is
        // force-loaded or any plugin ticket holds it; only then is the unload requested, and its
        // boolean picks the message.
        if (!world.isChunkLoaded(key.x(), key.z())) return Result.failure(H.d("", -1701891654));
        Chunk chunk = world.getChunkAt(key.x(), key.z());
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (ChunkKey.of(player.getLocation()).equals(key)) {
                return Result.failure("В чанке находится игрок " + player.getName() + "; выгрузка отменена.");
            }
        }
        if (chunk.isForceLoaded()) return Result.failure(H.d("", -629614895));
        if (!chunk.getPluginChunkTickets().isEmpty()) {
            // Ticket holders are listed by sorted plugin name so the message order is stable.
            return Result.failure("Чанк удерживается plugin-ticket: " + chunk.getPluginChunkTickets().stream().map(Plugin::getName).sorted().toList());
        }
        return world.unloadChunkRequest(key.x(), key.z())
                ? Result.success(H.d("", 1367685271))
                : Result.failure(H.d("", 1481425029));
    }

    private Result removeOldProjectiles(World world, ChunkKey key) {
        Chunk chunk = loadedChunk(world, key);
        // Requiring entities to be loaded makes the action fail instead of reporting removals from
        // a chunk whose entities are not in memory.
        if (chunk == null || !chunk.isEntitiesLoaded()) return Result.failure(H.d("", -272149552));
        int removed = 0;
        for (Entity entity : chunk.getEntities()) {
            // Only arrows that are not tridents and have lived at least oldProjectileAgeTicks
            // qualify.
            if (!(entity instanceof AbstractArrow arrow) || entity instanceof Trident || entity.getTicksLived() < plugin.settings().oldProjectileAgeTicks()) continue;
            // Arrows with a custom name, scoreboard tags, persistent data, passengers or a vehicle
            // are kept.
            if (arrow.customName() != null || !arrow.getScoreboardTags().isEmpty() || !arrow.getPersistentDataContainer().getKeys().isEmpty() || !arrow.getPassengers().isEmpty() || arrow.isInsideVehicle()) continue;
            arrow.remove();
            removed++;
        }
        return Result.success("Удалено старых стрел/снарядов: " + removed + ". Трезубцы и помеченные сущности сохранены.");
    }

    private Result neutralizeTnt(World world, ChunkKey key) {
        // Disabled unless allowEmergencyTnt is set; when enabled, every primed TNT entity in the
        // chunk is removed and no blocks are touched.
        if (!plugin.settings().allowEmergencyTnt()) return Result.failure(H.d("", 496799026));
        Chunk chunk = loadedChunk(world, key);
        if (chunk == null || !chunk.isEntitiesLoaded()) return Result.failure(H.d("", -506618347));
        int removed = 0;
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof TNTPrimed) {
                entity.remove();
                removed++;
            }
        }
        return Result.success("Аварийно обезврежено активированного TNT: " + removed + ". Блоки не изменялись.");
    }

    private Result merge(World world, ChunkKey key) {
        Chunk chunk = loadedChunk(world, key);
        // Candidates are collected first and then merged per type with the same mergeRadius; the
        // reported counts are source entities removed, not units moved.
        if (chunk == null || !chunk.isEntitiesLoaded()) return Result.failure(H.d("", -372530864));
        List<Item> items = new ArrayList<>();
        List<ExperienceOrb> orbs = new ArrayList<>();
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Item item && eligible(item)) items.add(item);
            if (entity instanceof ExperienceOrb orb && eligible(orb)) orbs.add(orb);
        }
        int itemsMerged = mergeItems(items, plugin.settings().mergeRadius());
        int orbsMerged = mergeOrbs(orbs, plugin.settings().mergeRadius());
        return Result.success("Без потерь объединено item-сущностей: " + itemsMerged + ", XP-сущностей: " + orbsMerged + ".");
    }

    /**
     * Pairwise pass: each earlier item is a target absorbing later similar items in range until
     * its stack is full. With max 64, a target of 50 and a source of 20 move 14, leaving the
     * source with 6; a later source then sees space 0 and the break ends this target's scan. A
     * partly drained source stays in the list and can become a target later.
     */
    private int mergeItems(List<Item> items, double radius) {
        int merged = 0;
        double r2 = radius * radius;
        for (int i = 0; i < items.size(); i++) {
            Item target = items.get(i);
            // Rechecked because an earlier pass may already have removed this entity, which makes
            // it invalid.
            if (!eligible(target)) continue;
            for (int j = i + 1; j < items.size(); j++) {
                Item source = items.get(j);
                if (!eligible(source) || !near(target.getLocation(), source.getLocation(), radius, r2) || !compatible(target, source)) continue;
                ItemStack ts = target.getItemStack();
                ItemStack ss = source.getItemStack();
                if (!ts.isSimilar(ss)) continue;
                int space = ts.getMaxStackSize() - ts.getAmount();
                if (space <= 0) break;
                int move = Math.min(space, ss.getAmount());
                ts.setAmount(ts.getAmount() + move);
                target.setItemStack(ts);
                // The merged stack takes the older age and the longer pickup delay of the two.
                target.setTicksLived(Math.max(target.getTicksLived(), source.getTicksLived()));
                target.setPickupDelay(Math.max(target.getPickupDelay(), source.getPickupDelay()));
                int remaining = ss.getAmount() - move;
                if (remaining == 0) {
                    source.remove();
                    merged++;
                } else {
                    ss.setAmount(remaining);
                    source.setItemStack(ss);
                }
            }
        }
        return merged;
    }

    private int mergeOrbs(List<ExperienceOrb> orbs, double radius) {
        int merged = 0;
        double r2 = radius * radius;
        for (int i = 0; i < orbs.size(); i++) {
            ExperienceOrb target = orbs.get(i);
            if (!eligible(target)) continue;
            for (int j = i + 1; j < orbs.size(); j++) {
                ExperienceOrb source = orbs.get(j);
                if (!eligible(source) || !near(target.getLocation(), source.getLocation(), radius, r2)) continue;
                // Orbs merge only with equal per-orb experience, spawn reason, trigger and source
                // entity ids, so each moved unit keeps its value and attribution.
                if (target.getExperience() != source.getExperience()) continue;
                if (target.getSpawnReason() != source.getSpawnReason()) continue;
                if (!Objects.equals(target.getTriggerEntityId(), source.getTriggerEntityId()) || !Objects.equals(target.getSourceEntityId(), source.getSourceEntityId())) continue;
                // The long arithmetic caps the target at Integer.MAX_VALUE without overflow: a
                // target at MAX minus 5 and a source of 10 move 5, leaving the source at 5. A full
                // target skips with continue, not break.
                int maxMove = (int) Math.min((long) Integer.MAX_VALUE - target.getCount(), source.getCount());
                if (maxMove <= 0) continue;
                target.setCount(target.getCount() + maxMove);
                target.setTicksLived(Math.max(target.getTicksLived(), source.getTicksLived()));
                int remaining = source.getCount() - maxMove;
                if (remaining == 0) {
                    source.remove();
                    merged++;
                } else source.setCount(remaining);
            }
        }
        return merged;
    }

    /**
     * An item must rest on the ground, not burn, carry no name, tags or persistent data, and hold
     * a non-air stack with a positive amount.
     */
    private boolean eligible(Item item) {
        ItemStack stack = item.getItemStack();
        return item.isValid() && !item.isDead() && item.isOnGround() && item.getFireTicks() <= 0
                && item.customName() == null && item.getScoreboardTags().isEmpty()
                && item.getPersistentDataContainer().getKeys().isEmpty()
                && !stack.getType().isAir() && stack.getAmount() > 0;
    }

    private boolean eligible(ExperienceOrb orb) {
        return orb.isValid() && !orb.isDead() && orb.getFireTicks() <= 0
                && orb.customName() == null && orb.getScoreboardTags().isEmpty()
                && orb.getPersistentDataContainer().getKeys().isEmpty()
                && orb.getCount() > 0;
    }

    /**
     * Owner, thrower, pickup flags, aging, lifetime, invulnerability and health must all match so
     * the merged stack behaves as either original would.
     */
    private boolean compatible(Item first, Item second) {
        return Objects.equals(first.getOwner(), second.getOwner())
                && Objects.equals(first.getThrower(), second.getThrower())
                && first.canMobPickup() == second.canMobPickup()
                && first.canPlayerPickup() == second.canPlayerPickup()
                && first.willAge() == second.willAge()
                && first.isUnlimitedLifetime() == second.isUnlimitedLifetime()
                && first.isInvulnerable() == second.isInvulnerable()
                && first.getHealth() == second.getHealth();
    }

    /**
     * Range is a horizontal circle plus a vertical band: with radius 2, offsets dx 1, dz 1, dy 2
     * pass (1+1 ≤ 4), while dx 2, dz 1 fail (5 > 4). Worlds are compared by reference.
     */
    private boolean near(Location first, Location second, double radius, double squaredRadius) {
        if (first.getWorld() != second.getWorld()) return false;
        double dx = first.getX() - second.getX();
        double dy = Math.abs(first.getY() - second.getY());
        double dz = first.getZ() - second.getZ();
        return dy <= radius && dx * dx + dz * dz <= squaredRadius;
    }

    /**
     * Returns null for an unloaded chunk rather than calling getChunkAt, which would load it, so
     * actions never load chunks.
     */
    private Chunk loadedChunk(World world, ChunkKey key) {
        return world.isChunkLoaded(key.x(), key.z()) ? world.getChunkAt(key.x(), key.z()) : null;
    }

    /**
     * The caller supplies the current tick; entries ending at or before it are dropped.
     */
    public void tick(int currentTick) { quarantinedUntilTick.entrySet().removeIf(e -> e.getValue() <= currentTick); }
    public int activeQuarantines() { return quarantinedUntilTick.size(); }
    /**
     * An absent key counts as tick 0 and yields 0; integer division rounds down, so 39 ticks left
     * reports 1 second.
     */
    public int remainingQuarantineSeconds(ChunkKey key) { return Math.max(0, (quarantinedUntilTick.getOrDefault(key, 0) - Bukkit.getCurrentTick()) / 20); }
    private boolean quarantined(ChunkKey key) { return quarantinedUntilTick.getOrDefault(key, 0) > Bukkit.getCurrentTick(); }

    /**
     * Has no ignoreCancelled; instead of cancelling, the new current is reset to the old one,
     * freezing the signal level.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent event) {
        if (quarantined(ChunkKey.of(event.getBlock()))) event.setNewCurrent(event.getOldCurrent());
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) { if (quarantined(ChunkKey.of(event.getBlock()))) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) { if (quarantined(ChunkKey.of(event.getBlock()))) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        // A transfer is blocked if either inventory sits in a quarantined chunk.
        if (inventoryQuarantined(event.getSource()) || inventoryQuarantined(event.getDestination())) event.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) { if (quarantined(ChunkKey.of(event.getBlock()))) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent event) {
        // Only primed TNT and falling blocks are stopped; other spawns in quarantined chunks
        // proceed.
        if ((event.getEntity() instanceof TNTPrimed || event.getEntity() instanceof FallingBlock) && quarantined(ChunkKey.of(event.getLocation()))) event.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) { if (quarantined(ChunkKey.of(event.getLocation()))) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) { if (quarantined(ChunkKey.of(event.getBlock()))) event.setCancelled(true); }

    private boolean inventoryQuarantined(Inventory inventory) {
        // Inventories with no location are never treated as quarantined.
        Location location = inventory.getLocation();
        return location != null && quarantined(ChunkKey.of(location));
    }

    /**
     * Every action path returns one of these; the message is meant for display to the actor.
     */
    public record Result(boolean success, String message) {
        public static Result success(String message) { return new Result(true, message); }
        public static Result failure(String message) { return new Result(false, message); }
    }
}
