// Stand-in for Paper's BlockPistonRetractEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPistonRetractEvent extends BlockEvent implements Cancellable {
    /**
     * Takes only the piston, where Paper's event also carries the moved blocks and the direction.
     */
    public BlockPistonRetractEvent(Block block) {
        super(block);
    }
}
