// Stand-in for the Paper API: an entity with a place, persistent data and a few flags.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final EntityType type;
    private final UUID id;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private float yaw;
    private float pitch;
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private boolean gravity = true;

    protected Entity(EntityType type, UUID id, Location location) {
        this.type = type;
        this.id = id;
        this.location = location;
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return id;
    }

    /**
     * Returns the stored Location itself; Paper returns a new copy each call.
     */
    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void remove() {
        getWorld().removeEntity(this);
    }

    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }
}
