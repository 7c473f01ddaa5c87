// Stand-in for the Bukkit server API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A class here; in Bukkit, BukkitTask is an interface.
 */
public class BukkitTask {
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextRun;
    private final int taskId;
    private boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable runnable, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
