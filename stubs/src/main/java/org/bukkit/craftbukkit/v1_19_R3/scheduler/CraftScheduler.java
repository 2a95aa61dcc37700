// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.scheduler.CraftScheduler): tasks run on a clock of ticks.
package org.bukkit.craftbukkit.v1_19_R3.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The clock advances only when the server ticks it (20 ticks are a second of game time). At each tick the due
 * tasks run in the order they are due: sync ones on the ticking thread, async ones on a thread pool, whose runs
 * the tick waits for before it ends, so that what a tick does is done when it returns.
 */
public class CraftScheduler implements BukkitScheduler {
    private static final long ASYNC_WAIT_SECONDS = 30;

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, CraftTask> tasks = new ConcurrentHashMap<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public CraftScheduler(Logger logger) {
        this.logger = logger;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Advances the clock by one tick, running the tasks that are due. */
    public void tick() {
        currentTick++;
        List<CraftTask> due = new ArrayList<>();
        for (CraftTask task : tasks.values())
            if (task.nextRun <= currentTick)
                due.add(task);
        due.sort(Comparator.comparingLong((CraftTask task) -> task.nextRun).thenComparingInt(CraftTask::getTaskId));
        for (CraftTask task : due) {
            if (task.isCancelled())
                continue;
            if (task.period > 0)
                task.nextRun = currentTick + task.period;
            else
                tasks.remove(task.getTaskId());
            if (task.isSync())
                runSafely(task);
            else
                synchronized (running) {
                    running.add(pool.submit(() -> runSafely(task)));
                }
        }
        awaitAsync();
    }

    /** Waits until the async task runs that have started are over. */
    public void awaitAsync() {
        while (true) {
            Future<?> next;
            synchronized (running) {
                running.removeIf(Future::isDone);
                if (running.isEmpty())
                    return;
                next = running.get(0);
            }
            try {
                next.get(ASYNC_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                logger.warning("An async task is still running after " + ASYNC_WAIT_SECONDS + " seconds; going on");
                synchronized (running) {
                    running.remove(next);
                }
            } catch (Exception ignored) {
                // runSafely has reported it
            }
        }
    }

    private void runSafely(CraftTask task) {
        try {
            task.run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, String.format("Task #%s for %s generated an exception", task.getTaskId(),
                    task.getOwner() == null ? "?" : task.getOwner().getDescription().getFullName()), t);
        }
    }

    private CraftTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null)
            throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null)
            throw new IllegalArgumentException("Task cannot be null");
        // A disabled plugin gets an IllegalStateException here, where Bukkit throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        if (period == 0)
            period = 1;
        else if (period < 0)
            period = -1;
        CraftTask task = new CraftTask(this, plugin, runnable, ids.getAndIncrement(), sync,
                currentTick + Math.max(1, delay), period);
        tasks.put(task.getTaskId(), task);
        return task;
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1).getTaskId();
    }

    @Override
    public void cancelTask(int taskId) {
        CraftTask task = tasks.remove(taskId);
        if (task != null)
            task.markCancelled();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (CraftTask task : new ArrayList<>(tasks.values()))
            if (task.getOwner() == plugin)
                cancelTask(task.getTaskId());
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    /** Cancels every task and stops the thread pool. */
    public void shutdown() {
        for (CraftTask task : new ArrayList<>(tasks.values()))
            cancelTask(task.getTaskId());
        awaitAsync();
        pool.shutdownNow();
    }
}
