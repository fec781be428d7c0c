// Stand-in for the Paper API: an event. The stand-in keeps the cancelled flag here for every event.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public enum Result {
        DENY, DEFAULT
    }
}
