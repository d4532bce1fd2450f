// Stand-in for Paper's World: loaded chunks, entities and placed blocks, all in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public final class World {
    private final String name;
    private final UUID id = UUID.randomUUID();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public UUID getUID() { return id; }
    /**
     * Both heights are fixed, while Paper's depend on the world's dimension.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    private static long chunkIndex(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    public synchronized boolean isChunkLoaded(int x, int z) {
        Chunk chunk = chunks.get(chunkIndex(x, z));
        return chunk != null && chunk.loaded;
    }

    /** Loads the chunk when it is not loaded yet. */
    public synchronized Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(chunkIndex(x, z), index -> new Chunk(this, x, z));
        chunk.loaded = true;
        return chunk;
    }

    public synchronized Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(chunk -> chunk.loaded).toArray(Chunk[]::new);
    }

    public synchronized boolean unloadChunkRequest(int x, int z) {
        if (!isChunkLoaded(x, z)) return false;
        // The chunk is marked unloaded at once, even when it is force-loaded or holds plug-in
        // tickets, which keep a chunk loaded in Paper.
        chunks.get(chunkIndex(x, z)).loaded = false;
        return true;
    }

    public synchronized List<Entity> getEntities() { return List.copyOf(entities); }
    public synchronized void addEntity(Entity entity) { entities.add(entity); }
    public synchronized void removeEntity(Entity entity) { entities.remove(entity); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public synchronized Material getType(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), Material.AIR); }

    public synchronized void setType(int x, int y, int z, Material type) {
        if (type.isAir()) blocks.remove(List.of(x, y, z));
        else blocks.put(List.of(x, y, z), type);
    }

    public synchronized int getHighestBlockYAt(int x, int z) {
        return blocks.keySet().stream().filter(position -> position.get(0) == x && position.get(2) == z)
                .mapToInt(position -> position.get(1)).max().orElse(getMinHeight());
    }

    synchronized List<Block> placedBlocks(int chunkX, int chunkZ) {
        List<Block> placed = new ArrayList<>();
        for (List<Integer> position : blocks.keySet()) {
            if (position.get(0) >> 4 == chunkX && position.get(2) >> 4 == chunkZ) placed.add(getBlockAt(position.get(0), position.get(1), position.get(2)));
        }
        return placed;
    }
}
