// Stand-in for the Paper API: the few materials that the plugin and its tries name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    /**
     * Any other real material name gives null here.
     */
    AIR, STONE, DIRT, LAVA, PLAYER_HEAD, ENDER_CHEST, DIAMOND, BREAD;

    public boolean isAir() {
        return this == AIR;
    }

    /** Takes "stone", "STONE" or "minecraft:stone"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        String plain = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(plain)) return material;
        }
        return null;
    }
}
