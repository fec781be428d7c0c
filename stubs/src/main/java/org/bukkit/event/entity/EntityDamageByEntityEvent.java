// Stand-in for the Paper API: an entity takes damage from another.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public final class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        super(entity);
        this.damager = damager;
    }
}
