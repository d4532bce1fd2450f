/*
 * Drives ChunkGuard.apply with each action type against entities and chunks made in a Harness
 * world, then checks both the result and the world afterwards. Incidents come from
 * Harness.incident or, for merging, from a real scan. apply refuses actions the snapshot did not
 * propose and incidents that are closed. Quarantine is checked through events the plugin manager
 * delivers to the registered guard, and its end by advancing Bukkit.tick and then calling
 * guard.tick. The entities helper reads what is left in chunk (x, 0) after each action.
 */
package x.y;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Trident;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MitigationTest {
    private static <T extends Entity> List<T> entities(Harness h, int chunkX, Class<T> type) {
        // isInstance keeps subtypes too, so asking for AbstractArrow also returns tridents. Order
        // follows the chunk's getEntities.
        return Arrays.stream(h.world.getChunkAt(chunkX, 0).getEntities()).filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void mergeJoinsItemsAndOrbsWithNoAmountLost(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            Location here = h.at(0, 0);
            // 36 stacks of 40 make 1440 diamonds to conserve.
            for (int i = 0; i < 36; i++) new Item(here, new ItemStack(Material.DIAMOND, 40));
            for (int i = 0; i < 3; i++) new ExperienceOrb(here, 5);
            new ExperienceOrb(here, 7);
            // A real scan is run so the snapshot proposes MERGE on its own; apply refuses actions
            // that were not proposed.
            h.scan(Bukkit.getConsoleSender());
            ChunkSnapshot scanned = h.analyzer.snapshot(ChunkKey.of(here));
            assertTrue(scanned.proposedActions().contains(ChunkSnapshot.ActionType.MERGE));

            ChunkGuard.Result result = h.guard.apply(new Incident("", scanned, Long.MAX_VALUE), ChunkSnapshot.ActionType.MERGE, "admin");
            assertTrue(result.success(), result.message());
            List<Item> items = entities(h, 0, Item.class);
            assertEquals(36 * 40, items.stream().mapToInt(item -> item.getItemStack().getAmount()).sum());
            // 1440 / 64 = 22.5, so the result is 22 full stacks of 64 plus one stack of 32: 23
            // items.
            assertEquals(23, items.size());
            assertTrue(items.stream().allMatch(item -> item.getItemStack().getAmount() <= 64));
            List<ExperienceOrb> orbs = entities(h, 0, ExperienceOrb.class);
            // The three orbs worth 5 merge into one with count 3, and the orb worth 7 stays. That
            // gives 2 orbs and 3 * 5 + 7 = 22 experience, counted as value × count.
            assertEquals(2, orbs.size());
            assertEquals(3 * 5 + 7, orbs.stream().mapToInt(orb -> orb.getExperience() * orb.getCount()).sum());
        }
    }

    @Test
    void anActionTheSnapshotDidNotProposeIsRefused(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            h.at(0, 0);
            // The incident proposes only UNLOAD, so asking for MERGE is refused.
            assertFalse(h.guard.apply(h.incident(0, ChunkSnapshot.ActionType.UNLOAD), ChunkSnapshot.ActionType.MERGE, "admin").success());
            Incident closed = h.incident(0, ChunkSnapshot.ActionType.UNLOAD);
            // Once the incident is closed as DENIED, even the proposed UNLOAD is refused, and the
            // chunk stays loaded.
            closed.close(Incident.Status.DENIED, "admin", "");
            assertFalse(h.guard.apply(closed, ChunkSnapshot.ActionType.UNLOAD, "admin").success());
            assertTrue(h.world.isChunkLoaded(0, 0));
        }
    }

    @Test
    void quarantineHoldsTheChunkUntilItEnds(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            Location here = h.at(0, 0);
            Location elsewhere = h.at(1, 0);
            // Block (8, 64, 8) lies in chunk (0, 0), the chunk being quarantined.
            Block block = h.world.getBlockAt(8, 64, 8);
            assertTrue(h.guard.apply(h.incident(0, ChunkSnapshot.ActionType.QUARANTINE), ChunkSnapshot.ActionType.QUARANTINE, "admin").success());
            assertEquals(1, h.guard.activeQuarantines());

            BlockRedstoneEvent redstone = new BlockRedstoneEvent(block, 0, 15);
            Bukkit.getPluginManager().callEvent(redstone);
            // The redstone event cannot be cancelled, so quarantine blocks it by setting the new
            // current to 0.
            assertEquals(0, redstone.getNewCurrent());
            // Pistons, dispensers, hopper moves from an inventory in the chunk, TNT and
            // falling-block spawns, and both kinds of explosion are all cancelled inside the
            // quarantined chunk.
            List<Event> held = List.of(new BlockPistonExtendEvent(block), new BlockPistonRetractEvent(block), new BlockDispenseEvent(block),
                    new InventoryMoveItemEvent(new Inventory(here), new Inventory(null)), new EntitySpawnEvent(new TNTPrimed(here)),
                    new EntitySpawnEvent(new FallingBlock(here)), new EntityExplodeEvent(new Monster(here)), new BlockExplodeEvent(block));
            for (Event event : held) {
                Bukkit.getPluginManager().callEvent(event);
                assertTrue(((Cancellable) event).isCancelled(), event.getClass().getSimpleName());
            }
            EntitySpawnEvent monster = new EntitySpawnEvent(new Monster(here));
            BlockPistonExtendEvent outside = new BlockPistonExtendEvent(h.world.getBlockAt(elsewhere.getBlockX(), 64, elsewhere.getBlockZ()));
            Bukkit.getPluginManager().callEvent(monster);
            Bukkit.getPluginManager().callEvent(outside);
            // A monster spawning inside the chunk and a piston in chunk 1 both pass, so quarantine
            // holds only the listed mechanisms and only the one chunk.
            assertFalse(monster.isCancelled() || outside.isCancelled());

            // 120 * 20 = 2400 server ticks elapse. guard.tick then sees the current tick past the
            // quarantine's end and lifts it.
            for (int tick = 0; tick < 120 * 20; tick++) Bukkit.tick();
            h.guard.tick(Bukkit.getCurrentTick());
            assertEquals(0, h.guard.activeQuarantines());
            BlockPistonExtendEvent after = new BlockPistonExtendEvent(block);
            Bukkit.getPluginManager().callEvent(after);
            assertFalse(after.isCancelled());
        }
    }

    @Test
    void unloadIsRefusedWhileSomethingHoldsTheChunk(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            Incident incident = h.incident(0, ChunkSnapshot.ActionType.UNLOAD);
            Chunk chunk = h.world.getChunkAt(0, 0);
            // The player starts in chunk (0, 5) and is moved into chunk 0; the refusal message
            // names the player.
            h.player("steve", false, 0).teleport(h.at(0, 0));
            assertEquals("В чанке находится игрок steve; выгрузка отменена.", h.guard.apply(incident, ChunkSnapshot.ActionType.UNLOAD, "admin").message());
            // Removing every entity leaves force-loading as the only thing holding the chunk.
            h.world.getEntities().forEach(Entity::remove);
            chunk.setForceLoaded(true);
            assertFalse(h.guard.apply(incident, ChunkSnapshot.ActionType.UNLOAD, "admin").success());
            chunk.setForceLoaded(false);
            chunk.addPluginChunkTicket(h.plugin);
            // Once force-loading is off, the plugin's own chunk ticket still holds the chunk, and
            // the message names that plugin.
            assertEquals("Чанк удерживается plugin-ticket: [AetherLagGuard]", h.guard.apply(incident, ChunkSnapshot.ActionType.UNLOAD, "admin").message());
            assertTrue(h.world.isChunkLoaded(0, 0));

            Incident free = h.incident(1, ChunkSnapshot.ActionType.UNLOAD);
            h.at(1, 0);
            // Chunk 1 is loaded with nothing holding it, so it unloads. Asking again fails because
            // it is no longer loaded.
            assertTrue(h.guard.apply(free, ChunkSnapshot.ActionType.UNLOAD, "admin").success());
            assertFalse(h.world.isChunkLoaded(1, 0));
            assertFalse(h.guard.apply(free, ChunkSnapshot.ActionType.UNLOAD, "admin").success());
        }
    }

    @Test
    void primedTntIsRemovedOnlyWhileEmergencyTntIsAllowed(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            for (int i = 0; i < 3; i++) new TNTPrimed(h.at(0, 0));
            new Monster(h.at(0, 0));
            Incident incident = h.incident(0, ChunkSnapshot.ActionType.TNT);
            // The plugin's settings field is replaced directly, and the next apply reads the new
            // value. Harness.settings() without overrides later restores the allowing default.
            Harness.set(h.plugin, "settings", Harness.settings("allowEmergencyTnt", false));
            assertFalse(h.guard.apply(incident, ChunkSnapshot.ActionType.TNT, "admin").success());
            assertEquals(3, entities(h, 0, TNTPrimed.class).size());
            Harness.set(h.plugin, "settings", Harness.settings());
            assertEquals("Аварийно обезврежено активированного TNT: 3. Блоки не изменялись.", h.guard.apply(incident, ChunkSnapshot.ActionType.TNT, "admin").message());
            assertTrue(entities(h, 0, TNTPrimed.class).isEmpty());
            // Only primed TNT is removed; the monster in the same chunk stays.
            assertEquals(1, entities(h, 0, Monster.class).size());
        }
    }

    @Test
    void onlyOldPlainArrowsAreRemoved(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            Location here = h.at(0, 0);
            AbstractArrow old = new AbstractArrow(here);
            AbstractArrow young = new AbstractArrow(here);
            Trident trident = new Trident(here);
            AbstractArrow named = new AbstractArrow(here);
            named.customName(Component.text("keep"));
            AbstractArrow tagged = new AbstractArrow(here);
            tagged.getScoreboardTags().add("keep");
            // 1200 ticks is old enough to remove and 1199 is not, so the two plain arrows fall
            // either side of the limit.
            for (Entity arrow : List.of(old, trident, named, tagged)) arrow.setTicksLived(1200);
            young.setTicksLived(1199);

            ChunkGuard.Result result = h.guard.apply(h.incident(0, ChunkSnapshot.ActionType.PROJECTILES), ChunkSnapshot.ActionType.PROJECTILES, "admin");
            assertTrue(result.message().startsWith("Удалено старых стрел/снарядов: 1."), result.message());
            // Only the old plain arrow is gone. The trident, the named arrow and the tagged arrow
            // stay despite their age, in the chunk's entity order.
            assertEquals(List.of(young, trident, named, tagged), entities(h, 0, AbstractArrow.class));
        }
    }
}
