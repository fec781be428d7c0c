// Stand-in for the Paper API: block data as its "minecraft:<material>[...]" string.
package org.bukkit.block.data;

import org.bukkit.Material;

public final class BlockData {
    private final String data;
    private final Material material;

    /** Refuses a string whose material is unknown, as the server does. */
    public BlockData(String data) {
        int state = data.indexOf('[');
        this.material = Material.matchMaterial(state < 0 ? data : data.substring(0, state));
        if (material == null) throw new IllegalArgumentException("Could not parse data: " + data);
        this.data = data;
    }

    public String getAsString() {
        return data;
    }

    public Material getMaterial() {
        return material;
    }
}
