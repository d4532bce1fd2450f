// Stand-in for Paper's BlockPistonExtendEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPistonExtendEvent extends BlockEvent implements Cancellable {
    /**
     * Takes only the piston, where Paper's event also carries the moved blocks and the direction.
     */
    public BlockPistonExtendEvent(Block block) {
        super(block);
    }
}
