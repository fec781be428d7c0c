// Stand-in for the Paper API: a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public final class PlayerInteractAtEntityEvent extends Event {
    private final Entity clicked;

    public PlayerInteractAtEntityEvent(Entity clicked) {
        this.clicked = clicked;
    }

    public Entity getRightClicked() {
        return clicked;
    }
}
