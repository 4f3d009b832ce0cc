// Stand-in for the server API: repeating tasks run by server ticks (20 a second).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * Nothing is returned here, while Bukkit's runTaskTimer gives a BukkitTask that can be
     * cancelled.
     */
    public void runTaskTimer(JavaPlugin plugin, Runnable runnable, long delayTicks, long periodTicks) {
        tasks.add(new Task(plugin, runnable, currentTick + Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    /**
     * Advances one tick and runs every task that is due.
     */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (tasks.contains(task) && task.nextTick <= currentTick) {
                task.nextTick += task.periodTicks;
                task.runnable.run();
            }
        }
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    private static final class Task {
        private final JavaPlugin plugin;
        private final Runnable runnable;
        private final long periodTicks;
        private long nextTick;

        private Task(JavaPlugin plugin, Runnable runnable, long nextTick, long periodTicks) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.periodTicks = periodTicks;
        }
    }
}
