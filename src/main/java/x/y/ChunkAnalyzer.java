/*
 * Spreads a scan of every loaded chunk over many server ticks and keeps the latest result for each
 * chunk. beginScan queues the keys of all loaded chunks. Each tick then analyzes queued chunks
 * until a chunk limit or a time budget runs out, stores the snapshot and passes any snapshot whose
 * score reaches the incident minimum to the incident tracker. analyze turns the entity,
 * block-entity and activity counts into a score from 0 to 100, a severity, reason texts and
 * proposed actions. When the queue empties, finishScan schedules the next automatic scan, prunes
 * old activity buckets and snapshots, and reports to whoever asked for the scan.
 */
package x.y;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;

public final class ChunkAnalyzer {
    private final f plugin;
    private final ActivityTracker activityTracker;
    private final IncidentTracker incidentManager;
    /**
     * One snapshot per chunk, replaced on each rescan and pruned by age in finishScan, not when
     * the chunk unloads.
     */
    private final Map<ChunkKey, ChunkSnapshot> snapshots = new HashMap<>();
    /**
     * The queue is non-empty exactly while a scan runs; isScanning and requestScan rely on that.
     */
    private final Deque<ChunkKey> queue = new ArrayDeque<>();
    /**
     * Who gets the completion report; null for automatic scans.
     */
    private ScanTarget target;
    private int nextAutomaticScanTick;
    /**
     * The queue size when the run began; scannedInRun counts only chunks actually analyzed, so
     * chunks skipped as unloaded leave it below this total.
     */
    private int totalInScan;
    private int scannedInRun;
    private int suspiciousInRun;

    public ChunkAnalyzer(f plugin, ActivityTracker activityTracker, IncidentTracker incidentManager) {
        this.plugin = plugin;
        this.activityTracker = activityTracker;
        this.incidentManager = incidentManager;
        // The first automatic scan falls due 100 ticks, five seconds at 20 TPS, after
        // construction.
        this.nextAutomaticScanTick = Bukkit.getCurrentTick() + 100;
    }

    public void tick(int currentTick) {
        // An automatic scan starts only when none is running; if it falls due during a scan it
        // waits until the queue is empty.
        if (this.queue.isEmpty() && currentTick >= this.nextAutomaticScanTick) {
            this.beginScan(null);
        }

        if (this.queue.isEmpty()) {
            return;
        }

        Settings settings = this.plugin.settings();
        int limit = this.plugin.isUnderLoad() ? settings.overloadedChunksPerTick() : settings.chunksPerTick();
        // The deadline is checked before each chunk, so the last chunk may run past the budget,
        // and a budget of zero or less analyzes nothing.
        long deadline = System.nanoTime() + settings.scanTimeBudgetNanos();
        int processed = 0;

        while (!this.queue.isEmpty() && processed < limit && System.nanoTime() < deadline) {
            ChunkKey key = this.queue.pollFirst();
            // Skipped chunks also count toward the limit, so a tick with many unloaded entries
            // analyzes fewer chunks.
            processed++;
            World world = Bukkit.getWorld(key.worldId());
            // Chunks that unloaded, or whose world went away, after they were queued are dropped
            // without a snapshot and are not loaded again.
            if (world == null || !world.isChunkLoaded(key.x(), key.z())) {
                continue;
            }
            Chunk chunk = world.getChunkAt(key.x(), key.z());
            ChunkSnapshot snapshot = this.analyze(chunk, currentTick);
            this.snapshots.put(key, snapshot);
            this.scannedInRun++;
            // Example: with a minimum of 60, a chunk scoring 82 counts as suspicious and goes to
            // the incident tracker, while one scoring 59 is only stored.
            if (snapshot.score() >= settings.minimumIncidentScore()) {
                this.suspiciousInRun++;
                this.incidentManager.consider(snapshot);
            }
        }

        // The run finishes in the tick that empties the queue, so the next automatic scan is
        // scheduled from this tick.
        if (this.queue.isEmpty()) {
            this.finishScan(currentTick);
        }
    }

    public boolean requestScan(CommandSender sender) {
        // While a run is in progress this only reports its progress and returns false; it never
        // restarts the run.
        if (!this.queue.isEmpty()) {
            sender.sendMessage(Component.text("Сканирование уже идёт: " + this.scannedInRun + "/" + this.totalInScan + " чанков.", NamedTextColor.YELLOW));
            return false;
        }
        this.beginScan(ScanTarget.from(sender));
        // With no loaded chunks, beginScan has already finished the run, so the requester gets the
        // completion report before this start message with a count of 0.
        sender.sendMessage(Component.text("Запущено щадящее сканирование " + this.totalInScan + " загруженных чанков.", NamedTextColor.AQUA));
        return true;
    }

    private void beginScan(ScanTarget target) {
        this.queue.clear();
        for (World world : Bukkit.getWorlds()) {
            // Keys are taken now; chunks that load later wait for the next scan.
            for (Chunk chunk : world.getLoadedChunks()) {
                this.queue.addLast(ChunkKey.of(chunk));
            }
        }
        this.target = target;
        this.totalInScan = this.queue.size();
        this.scannedInRun = 0;
        this.suspiciousInRun = 0;
        // With nothing to scan the run finishes at once, and that sets the next automatic scan
        // time instead of retrying on every tick.
        if (this.queue.isEmpty()) {
            this.finishScan(Bukkit.getCurrentTick());
        }
    }

    private void finishScan(int currentTick) {
        // Example: finishing at tick 12000 with a 6000-tick interval makes the next automatic scan
        // due at tick 18000.
        this.nextAutomaticScanTick = currentTick + this.plugin.settings().scanIntervalTicks();
        this.activityTracker.cleanup(currentTick);
        this.removeExpiredSnapshots();

        if (this.target != null) {
            TextComponent message = Component.text(
                    "Сканирование завершено: " + this.scannedInRun + " чанков, подозрительных: " + this.suspiciousInRun + ". Смотри /lagguard top",
                    this.suspiciousInRun > 0 ? NamedTextColor.YELLOW : NamedTextColor.GREEN
            );
            this.target.send(message);
            // Cleared so that the report goes out once and a following automatic scan has no
            // target.
            this.target = null;
        }
    }

    private ChunkSnapshot analyze(Chunk chunk, int currentTick) {
        Settings settings = this.plugin.settings();
        Settings.Thresholds t = settings.thresholds();
        // When the chunk's entities aren't loaded, every entity count stays zero and the reasons
        // say so.
        boolean entitiesLoaded = chunk.isEntitiesLoaded();
        int totalEntities = 0;
        int livingEntities = 0;
        int monsters = 0;
        int animals = 0;
        int villagers = 0;
        int armorStands = 0;
        int items = 0;
        int orbs = 0;
        int minecarts = 0;
        int projectiles = 0;
        int oldProjectiles = 0;
        int primedTnt = 0;
        int fallingBlocks = 0;

        if (entitiesLoaded) {
            for (Entity entity : chunk.getEntities()) {
                if (entity instanceof Player) {
                    continue;
                }
                totalEntities++;
                // The categories overlap: one zombie counts as an entity, a living entity and a
                // monster.
                if (entity instanceof LivingEntity) {
                    livingEntities++;
                }
                if (entity instanceof Monster) {
                    monsters++;
                }
                if (entity instanceof Animals) {
                    animals++;
                }
                if (entity instanceof Villager) {
                    villagers++;
                }
                if (entity instanceof ArmorStand) {
                    armorStands++;
                }
                if (entity instanceof Item) {
                    items++;
                }
                if (entity instanceof ExperienceOrb) {
                    orbs++;
                }
                if (entity instanceof Minecart) {
                    minecarts++;
                }
                if (entity instanceof Projectile) {
                    projectiles++;
                    // Age is measured in ticks lived; a projectile at or above
                    // oldProjectileAgeTicks counts both as a projectile and as an old projectile.
                    if (entity.getTicksLived() >= settings.oldProjectileAgeTicks()) {
                        oldProjectiles++;
                    }
                }
                if (entity instanceof TNTPrimed) {
                    primedTnt++;
                }
                if (entity instanceof FallingBlock) {
                    fallingBlocks++;
                }
            }
        }

        int blockEntities = 0;
        int hoppers = 0;
        int spawners = 0;
        for (BlockState state : chunk.getTileEntities(false)) {
            blockEntities++;
            if (state.getType() == Material.HOPPER) {
                hoppers++;
            }
            if (state.getType() == Material.SPAWNER) {
                spawners++;
            }
        }

        ChunkKey key = ChunkKey.of(chunk);
        // The key must equal the one the tracker's listeners build, and both build it through
        // ChunkKey.of.
        ActivityTracker.ActivitySnapshot activity = this.activityTracker.snapshot(key, currentTick);
        int score = this.calculateScore(totalEntities, items, orbs, minecarts, armorStands, villagers, projectiles, primedTnt,
                blockEntities, hoppers, activity, t);
        List<String> reasons = this.reasons(entitiesLoaded, totalEntities, items, orbs, minecarts, armorStands, villagers,
                projectiles, primedTnt, blockEntities, hoppers, activity, t);
        ChunkSnapshot.Severity severity = this.severity(score, totalEntities, primedTnt, t);
        // The counts are passed by position into long parameter lists, so the argument order must
        // stay in step with each signature.
        List<ChunkSnapshot.ActionType> actions = this.actions(items, orbs, projectiles, oldProjectiles, primedTnt, activity, t);

        return new ChunkSnapshot(
                key,
                System.currentTimeMillis(),
                entitiesLoaded,
                totalEntities,
                livingEntities,
                monsters,
                animals,
                villagers,
                armorStands,
                items,
                orbs,
                minecarts,
                projectiles,
                oldProjectiles,
                primedTnt,
                fallingBlocks,
                blockEntities,
                hoppers,
                spawners,
                activity,
                score,
                severity,
                List.copyOf(reasons),
                List.copyOf(actions)
        );
    }

    private int calculateScore(int totalEntities, int items, int orbs, int minecarts, int armorStands, int villagers,
                               int projectiles, int primedTnt, int blockEntities, int hoppers,
                               ActivityTracker.ActivitySnapshot a, Settings.Thresholds t) {
        // Each term is the count divided by its threshold, times its weight, so a count exactly at
        // its threshold adds the full weight.
        double score = 0.0;
        // Example: 150 entities against a warning level of 100 add 27.0; 400 entities would add
        // 72.0 but are capped at 31.5.
        score += this.contribution(totalEntities, t.totalEntitiesWarning(), 18.0);
        score += this.contribution(items, t.droppedItems(), 10.0);
        score += this.contribution(orbs, t.experienceOrbs(), 8.0);
        score += this.contribution(minecarts, t.minecarts(), 12.0);
        score += this.contribution(armorStands, t.armorStands(), 8.0);
        score += this.contribution(villagers, t.villagers(), 10.0);
        score += this.contribution(projectiles, t.projectiles(), 8.0);
        score += this.contribution(primedTnt, t.primedTnt(), 35.0);
        score += this.contribution(blockEntities, t.blockEntities(), 8.0);
        score += this.contribution(hoppers, t.hoppers(), 12.0);
        score += this.contribution(a.redstone(), t.redstoneEvents(), 22.0);
        score += this.contribution(a.pistons(), t.pistonEvents(), 14.0);
        score += this.contribution(a.hopperTransfers(), t.hopperTransfers(), 20.0);
        score += this.contribution(a.entitySpawns(), t.entitySpawns(), 12.0);
        score += this.contribution(a.explosions(), t.explosions(), 18.0);

        // These are floors, not additions: the critical entity count lifts the score to at least
        // 78, and primed TNT at its threshold lifts it to at least 82, whatever the other terms
        // give.
        if (totalEntities >= t.totalEntitiesCritical()) {
            score = Math.max(score, 78);
        }
        if (primedTnt >= t.primedTnt()) {
            score = Math.max(score, 82);
        }

        // Math.round rounds half up, so 82.5 becomes 83, and the result is capped at 100.
        return Math.min(100, (int) Math.round(score));
    }

    // Weighted ratio of value to limit, capped at 1.75x the weight.
    private double contribution(int value, int limit, double weight) {
        // A threshold of zero or below switches its term off instead of dividing by zero.
        if (value <= 0 || limit <= 0) {
            return 0.0;
        }
        // Example: 50 items against a limit of 100 with weight 10 give 5.0; 300 items would give
        // 30.0 but are capped at 17.5.
        return Math.min(weight * 1.75, (((double) value) / limit) * weight);
    }

    private List<String> reasons(boolean entitiesLoaded, int totalEntities, int items, int orbs, int minecarts,
                                 int armorStands, int villagers, int projectiles, int primedTnt, int blockEntities,
                                 int hoppers, ActivityTracker.ActivitySnapshot a, Settings.Thresholds t) {
        List<String> reasons = new ArrayList<>();
        if (!entitiesLoaded) reasons.add(H.d("", -399597326));
        if (totalEntities >= t.totalEntitiesWarning()) reasons.add("сущностей: " + totalEntities);
        if (items >= t.droppedItems()) reasons.add("предметов на земле: " + items);
        if (orbs >= t.experienceOrbs()) reasons.add("XP-сфер: " + orbs);
        if (minecarts >= t.minecarts()) reasons.add("вагонеток: " + minecarts);
        if (armorStands >= t.armorStands()) reasons.add("стоек для брони: " + armorStands);
        if (villagers >= t.villagers()) reasons.add("жителей: " + villagers);
        if (projectiles >= t.projectiles()) reasons.add("снарядов: " + projectiles);
        // Any primed TNT is listed, while the other rows need their threshold.
        if (primedTnt > 0) reasons.add("активированного TNT: " + primedTnt);
        if (blockEntities >= t.blockEntities()) reasons.add("block entities: " + blockEntities);
        if (hoppers >= t.hoppers()) reasons.add("воронок: " + hoppers);
        if (a.redstone() >= t.redstoneEvents()) reasons.add("редстоун-событий/окно: " + a.redstone());
        if (a.pistons() >= t.pistonEvents()) reasons.add("движений поршней/окно: " + a.pistons());
        if (a.hopperTransfers() >= t.hopperTransfers()) reasons.add("перемещений воронок/окно: " + a.hopperTransfers());
        if (a.entitySpawns() >= t.entitySpawns()) reasons.add("спавнов/окно: " + a.entitySpawns());
        if (a.explosions() >= t.explosions()) reasons.add("взрывов/окно: " + a.explosions());
        // When no row applies, one entry is still added, so the list is never empty.
        if (reasons.isEmpty()) reasons.add(H.d("", 1651189808));
        return reasons;
    }

    private ChunkSnapshot.Severity severity(int score, int totalEntities, int primedTnt, Settings.Thresholds t) {
        // Any of the three conditions makes the chunk critical, even with a score below 75.
        if (score >= 75 || totalEntities >= t.totalEntitiesCritical() || primedTnt >= t.primedTnt()) {
            return ChunkSnapshot.Severity.CRITICAL;
        }
        // Example: a score of 60 gives HIGH, 45 gives MEDIUM and 37 gives LOW.
        if (score >= 58) {
            return ChunkSnapshot.Severity.HIGH;
        }
        if (score >= 38) {
            return ChunkSnapshot.Severity.MEDIUM;
        }
        return ChunkSnapshot.Severity.LOW;
    }

    private List<ChunkSnapshot.ActionType> actions(int items, int orbs, int projectiles, int oldProjectiles, int primedTnt,
                                                   ActivityTracker.ActivitySnapshot a, Settings.Thresholds t) {
        // Insertion order fixes the display order: merge, quarantine, projectiles, TNT, then
        // unload.
        Set<ChunkSnapshot.ActionType> actions = new LinkedHashSet<>();
        // Actions are proposed at half a threshold, using integer division: a threshold of 25
        // gives 12, and a threshold of 0 or 1 gives 0, so the condition always holds.
        if (items >= t.droppedItems() / 2 || orbs >= t.experienceOrbs() / 2) {
            actions.add(ChunkSnapshot.ActionType.MERGE);
        }
        if (a.redstone() >= t.redstoneEvents() / 2 || a.pistons() >= t.pistonEvents() / 2
                || a.hopperTransfers() >= t.hopperTransfers() / 2) {
            actions.add(ChunkSnapshot.ActionType.QUARANTINE);
        }
        if (oldProjectiles > 0 && projectiles >= t.projectiles() / 2) {
            actions.add(ChunkSnapshot.ActionType.PROJECTILES);
        }
        if (primedTnt > 0 && this.plugin.settings().allowEmergencyTnt()) {
            actions.add(ChunkSnapshot.ActionType.TNT);
        }
        // Unload is proposed for every chunk, so no snapshot has an empty action list.
        actions.add(ChunkSnapshot.ActionType.UNLOAD);
        return new ArrayList<>(actions);
    }

    private void removeExpiredSnapshots() {
        // 60_000L makes the product a long; 30 minutes put the cutoff 1,800,000 ms before now.
        long cutoff = System.currentTimeMillis() - this.plugin.settings().keepSnapshotsMinutes() * 60_000L;
        this.snapshots.entrySet().removeIf(entry -> entry.getValue().scannedAtMillis() < cutoff);
    }

    public List<ChunkSnapshot> top(int limit) {
        // Highest score first; ties follow the HashMap's unspecified order. The limit is clamped
        // to 1 through 50, so top(0) returns at most one snapshot and top(200) at most 50.
        return this.snapshots.values().stream()
                .sorted(Comparator.comparingInt(ChunkSnapshot::score).reversed())
                .limit(Math.max(1, Math.min(50, limit)))
                .toList();
    }

    public ChunkSnapshot snapshot(ChunkKey key) {
        // Null when the chunk hasn't been analyzed or its snapshot has expired.
        return this.snapshots.get(key);
    }

    public boolean isScanning() {
        return !this.queue.isEmpty();
    }

    public int remainingChunks() {
        return this.queue.size();
    }

    public int snapshotCount() {
        return this.snapshots.size();
    }

    public void updateSettings() {
        // Brings the next automatic scan forward to 20 ticks from now; a running scan carries on
        // and reads the new settings on its next tick.
        this.nextAutomaticScanTick = Bukkit.getCurrentTick() + 20;
    }

    private record ScanTarget(UUID playerId, boolean console) {
        /**
         * Any sender that isn't a player, such as a command block, is treated as the console.
         */
        private static ScanTarget from(CommandSender sender) {
            return sender instanceof Player player
                    ? new ScanTarget(player.getUniqueId(), false)
                    : new ScanTarget(null, true);
        }

        private void send(Component component) {
            if (this.console) {
                Bukkit.getConsoleSender().sendMessage(component);
                return;
            }
            // The player is looked up when the report is sent; if they have left, the report is
            // dropped.
            Player player = Bukkit.getPlayer(this.playerId);
            if (player != null) {
                player.sendMessage(component);
            }
        }
    }
}
