// Stand-in for Paper's BlockExplodeEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    /**
     * Takes only the block, where Paper's event also carries the list of blocks destroyed and the
     * yield.
     */
    public BlockExplodeEvent(Block block) {
        super(block);
    }
}
