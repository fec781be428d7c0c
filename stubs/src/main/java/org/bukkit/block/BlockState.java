// Stand-in for the Paper API: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    protected final Block block;
    protected final Material type;

    BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }
}
