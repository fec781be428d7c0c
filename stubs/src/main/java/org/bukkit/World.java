// Stand-in for the Paper API: a world in memory; every block is AIR until set, every chunk loaded until unloaded.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<List<Integer>> unloadedChunks = new HashSet<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /** As on a server, reading a block loads its chunk. */
    public Block getBlockAt(int x, int y, int z) {
        unloadedChunks.remove(List.of(x >> 4, z >> 4));
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z));
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return !unloadedChunks.contains(List.of(chunkX, chunkZ));
    }

    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) unloadedChunks.remove(List.of(chunkX, chunkZ));
        else unloadedChunks.add(List.of(chunkX, chunkZ));
    }

    /**
     * Only wraps the coordinates and leaves the chunk unloaded, whereas Bukkit's getChunkAt loads
     * it.
     */
    public Chunk getChunkAt(int chunkX, int chunkZ) {
        return new Chunk(this, chunkX, chunkZ);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        // Spawns only item displays and throws for every other type, which Bukkit would spawn.
        if (type != EntityType.ITEM_DISPLAY) throw new IllegalArgumentException("The stand-in spawns only item displays.");
        Entity entity = new ItemDisplay(location);
        entities.add(entity);
        return entity;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public void dropItemNaturally(Location location, ItemStack stack) {
        // Only prints a line and spawns no item entity, unlike Bukkit, which drops an Item into
        // the world.
        Bukkit.getServer().print("dropped " + stack + " at " + location);
    }
}
