/*
 * Identifies a chunk by world UID and chunk coordinates. Block coordinates map to chunks through
 * >> 4, which rounds down for negative numbers, so block -1 lies in chunk -1. coordinates names
 * the chunk's centre block, so chunk -2 gives block -24.
 */
package x.y;

import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public record ChunkKey(UUID worldId, int x, int z) {
    public static ChunkKey of(Chunk chunk) {
        return new ChunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
    }

    public static ChunkKey of(Location location) {
        return new ChunkKey(location.getWorld().getUID(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public static ChunkKey of(Block block) {
        return new ChunkKey(block.getWorld().getUID(), block.getX() >> 4, block.getZ() >> 4);
    }

    public String coordinates(World world) {
        return world.getName() + " [chunk " + this.x + ", " + this.z + "] [block " + (this.x * 16 + 8) + ", " + (this.z * 16 + 8) + "]";
    }
}
