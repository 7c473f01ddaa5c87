// Stand-in for the Bukkit server API: a scheduler driven by server ticks; asynchronous tasks start on the next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(0, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /** As a server, the task starts on the next tick; the stand-in has no worker threads, so it runs on the main one. */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** One server tick: runs every task that is due, in the order they were scheduled. */
    public void mainThreadHeartbeat() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextRun > currentTick) {
                continue;
            }
            execute(task);
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    private void execute(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " for "
                    + task.owner.getName() + " generated an exception", e);
        }
    }
}
