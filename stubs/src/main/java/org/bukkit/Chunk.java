// Stand-in for Paper's Chunk: a view of its world's entities and blocks, with force-loading and plug-in tickets.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private final Set<Plugin> tickets = new LinkedHashSet<>();
    private boolean forceLoaded;
    boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isEntitiesLoaded() { return world.isChunkLoaded(x, z); }
    public boolean isForceLoaded() { return forceLoaded; }
    public void setForceLoaded(boolean forced) { forceLoaded = forced; }
    public Collection<Plugin> getPluginChunkTickets() { return List.copyOf(tickets); }
    /**
     * Unlike Paper, adding a ticket does not load the chunk, and tickets do not keep it loaded.
     */
    public boolean addPluginChunkTicket(Plugin plugin) { return tickets.add(plugin); }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    /** Block states of the block entities (hoppers, spawners, chests, ...) placed in this chunk. */
    public BlockState[] getTileEntities(boolean useSnapshot) {
        // useSnapshot is ignored: each call builds new states from block types, whereas Paper
        // gives live states when it is false.
        List<BlockState> states = new ArrayList<>();
        for (Block block : world.placedBlocks(x, z)) if (block.getType().isBlockEntity()) states.add(block.getState());
        return states.toArray(BlockState[]::new);
    }
}
