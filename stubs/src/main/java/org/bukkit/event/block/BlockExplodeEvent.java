// Stand-in for the Paper API: a block explodes; the blocks left in blockList are destroyed.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public final class BlockExplodeEvent extends Event {
    private final List<Block> blocks;

    public BlockExplodeEvent(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
