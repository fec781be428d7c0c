// Stand-in for the Paper API: one block of a world, with its type, block data and tile data.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private String data = "minecraft:air";
    private PersistentDataContainer tileData = new PersistentDataContainer();

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return type;
    }

    /** A new type is a new block: its tile data starts empty. */
    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
        this.data = "minecraft:" + type.name().toLowerCase(Locale.ROOT);
        this.tileData = new PersistentDataContainer();
    }

    public BlockData getBlockData() {
        return new BlockData(data);
    }

    public void setBlockData(BlockData blockData, boolean applyPhysics) {
        setType(blockData.getMaterial(), applyPhysics);
        this.data = blockData.getAsString();
    }

    /** A snapshot: changes to a tile state reach the block only through update. */
    public BlockState getState() {
        return switch (type) {
            case PLAYER_HEAD -> new Skull(this, tileData.copy());
            case ENDER_CHEST -> new TileState(this, tileData.copy());
            default -> new BlockState(this);
        };
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x, y + face.getModY(), z);
    }

    public PersistentDataContainer getTileData() {
        return tileData;
    }

    void setTileData(PersistentDataContainer tileData) {
        this.tileData = tileData;
    }
}
