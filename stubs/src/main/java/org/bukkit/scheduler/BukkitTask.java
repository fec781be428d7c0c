// Stand-in for the Paper API: a repeating task of the scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {
    final JavaPlugin plugin;
    final Runnable task;
    final long period;
    long nextTick;
    private boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable task, long nextTick, long period) {
        this.plugin = plugin;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
