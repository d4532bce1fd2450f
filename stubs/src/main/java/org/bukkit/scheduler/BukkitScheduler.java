// Stand-in for Paper's scheduler: timers run on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, where Paper runs such a task only once.
        BukkitTask scheduled = new BukkitTask(plugin, task, Bukkit.getCurrentTick() + Math.max(1L, delay), Math.max(1L, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    public void tick(int currentTick) {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) {
                if (task.nextTick <= currentTick) {
                    task.nextTick = currentTick + task.period;
                    due.add(task);
                }
            }
        }
        for (BukkitTask task : due) {
            try {
                if (!task.isCancelled()) task.task.run();
            } catch (Throwable error) {
                task.owner.getLogger().log(Level.WARNING, "Task of " + task.owner.getName() + " failed", error);
            }
        }
    }
}
