// Stand-in for the Paper API: the faces that the plugin steps over.
package org.bukkit.block;

public enum BlockFace {
    /**
     * Only UP and DOWN here; Bukkit also has the horizontal faces.
     */
    UP(1), DOWN(-1);

    private final int modY;

    BlockFace(int modY) {
        this.modY = modY;
    }

    public int getModY() {
        return modY;
    }
}
