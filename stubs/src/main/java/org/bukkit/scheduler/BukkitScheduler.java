// Stand-in for the Paper API: runs timer tasks as the host advances ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** First run after delay ticks, then every period ticks. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), Math.max(1L, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick(long ticks) {
        for (long step = 0; step < ticks; step++) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : List.copyOf(tasks)) {
                if (task.isCancelled() || task.nextTick > currentTick) continue;
                task.nextTick += task.period;
                // Unlike Paper, which logs a task's exception and goes on, this lets it escape
                // tick.
                task.task.run();
            }
        }
    }

    public void cancelTasks(JavaPlugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.plugin == plugin) task.cancel();
        }
    }
}
