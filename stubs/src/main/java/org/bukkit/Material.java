// Stand-in for Paper's Material: the few types the plug-in and its tests use.
package org.bukkit;

public enum Material {
    AIR(false, false, 64), STONE(true, false, 64), HOPPER(true, true, 64), SPAWNER(true, true, 64), CHEST(true, true, 64),
    DISPENSER(true, true, 64), PISTON(true, false, 64), REDSTONE_WIRE(false, false, 64), DIAMOND(false, false, 64),
    ENDER_PEARL(false, false, 16);

    private final boolean solid;
    private final boolean blockEntity;
    private final int maxStackSize;

    Material(boolean solid, boolean blockEntity, int maxStackSize) {
        this.solid = solid;
        this.blockEntity = blockEntity;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return solid; }
    public boolean isBlockEntity() { return blockEntity; }
    public int getMaxStackSize() { return maxStackSize; }
}
