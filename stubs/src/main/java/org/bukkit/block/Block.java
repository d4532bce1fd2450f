// Stand-in for Paper's Block: a position in a world, reading and writing the world's block map.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    public boolean isPassable() { return !getType().isSolid(); }
    /**
     * Each call gives a new state that holds only the type; Paper's states also carry the block's
     * position.
     */
    public BlockState getState() { return new BlockState(getType()); }
}
