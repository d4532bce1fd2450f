// Stand-in for Paper's BukkitTask: a repeating task that runs until cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Has no task id or owner getter, unlike Paper's BukkitTask.
 */
public final class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextTick, long period) {
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
