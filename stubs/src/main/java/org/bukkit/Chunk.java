// Stand-in for the Paper API: a 16x16 column of a world, seen through its coordinates.
package org.bukkit;

import org.bukkit.entity.Entity;

public record Chunk(World world, int x, int z) {
    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }
}
