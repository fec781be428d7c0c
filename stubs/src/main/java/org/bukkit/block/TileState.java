// Stand-in for the Paper API: a snapshot of a block with tile data; update writes it back.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public class TileState extends BlockState {
    private final PersistentDataContainer data;

    TileState(Block block, PersistentDataContainer data) {
        super(block);
        this.data = data;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Fails when the block changed type since the snapshot, unless forced, which sets the type back. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type, applyPhysics);
        }
        block.setTileData(data.copy());
        return true;
    }
}
