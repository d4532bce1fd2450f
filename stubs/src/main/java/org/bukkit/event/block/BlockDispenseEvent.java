// Stand-in for Paper's BlockDispenseEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockDispenseEvent extends BlockEvent implements Cancellable {
    /**
     * Takes only the block, where Paper's event also takes the dispensed item and its velocity.
     */
    public BlockDispenseEvent(Block block) {
        super(block);
    }
}
