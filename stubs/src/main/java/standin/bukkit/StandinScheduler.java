/* Stand-in Bukkit server, not a real one: it does the host's part for the plug-in and no more. */
package standin.bukkit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks on the server thread when their tick comes; a task given now runs on the next tick.
 */
final class StandinScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final Consumer<Throwable> failures;
    private long currentTick;

    StandinScheduler(Consumer<Throwable> failures) {
        this.failures = failures;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return runTaskTimer(plugin, task, delayTicks, -1);
    }

    @Override
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register a task while disabled");
        }
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1, delayTicks), periodTicks);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext();) {
                Task task = iterator.next();
                if (task.nextTick <= currentTick) {
                    due.add(task);
                    // A period of zero runs once here, while Bukkit turns zero into one and
                    // repeats the task every tick.
                    if (task.period > 0) {
                        task.nextTick = currentTick + task.period;
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (RuntimeException | LinkageError failure) {
                failures.accept(failure);
            }
        }
    }

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Plugin plugin, Runnable runnable, long nextTick, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            synchronized (StandinScheduler.this) {
                tasks.remove(this);
            }
        }
    }
}
