// Stand-in for the Paper API: a display entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Display extends Entity {
    private Billboard billboard;

    protected Display(EntityType type, Location location) {
        super(type, UUID.randomUUID(), location);
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    /**
     * Paper's Billboard also has VERTICAL, HORIZONTAL and CENTER.
     */
    public enum Billboard {
        FIXED
    }
}
