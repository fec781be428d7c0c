/*
 * Creates the four persistent-data keys, all namespaced to the owning plugin, that markers and
 * glow displays are tagged with and later read back by. Because each key depends only on the
 * plugin and a fixed name, keys built after a restart match tags written earlier.
 */
package com.fenrorel.graves.grave;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persistent-data keys used to tag real marker blocks and their
 * glow-mode display entities.
 */
public final class GraveKeys {
    private final NamespacedKey graveId;
    private final NamespacedKey ownerId;
    private final NamespacedKey createdAt;
    private final NamespacedKey expiresAt;

    public GraveKeys(JavaPlugin plugin) {
        this.graveId = new NamespacedKey(plugin, "grave_id");
        this.ownerId = new NamespacedKey(plugin, "grave_owner");
        this.createdAt = new NamespacedKey(plugin, "grave_created");
        this.expiresAt = new NamespacedKey(plugin, "grave_expires");
    }

    public NamespacedKey graveId() {
        return graveId;
    }

    public NamespacedKey ownerId() {
        return ownerId;
    }

    public NamespacedKey createdAt() {
        return createdAt;
    }

    public NamespacedKey expiresAt() {
        return expiresAt;
    }
}
