// Stand-in for Paper's BlockState: a block's type as it was when the state was taken.
package org.bukkit.block;

import org.bukkit.Material;

public final class BlockState {
    private final Material type;

    BlockState(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }
}
