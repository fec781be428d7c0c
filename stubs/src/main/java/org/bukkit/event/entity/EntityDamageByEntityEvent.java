// Stand-in for the Paper API: an entity takes damage from another.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public final class EntityDamageByEntityEvent extends EntityDamageEvent {
    public EntityDamageByEntityEvent(Entity entity) {
        super(entity);
    }
}
