// Stand-in for Paper's Material: the few types the plug-in and its tests use.
package org.bukkit;

public enum Material {
    AIR(false, false), STONE(true, false), HOPPER(true, true), SPAWNER(true, true), DIAMOND(false, false);

    private final boolean solid;
    private final boolean blockEntity;

    Material(boolean solid, boolean blockEntity) {
        this.solid = solid;
        this.blockEntity = blockEntity;
    }

    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return solid; }
    public boolean isBlockEntity() { return blockEntity; }
    public int getMaxStackSize() { return 64; }
}
