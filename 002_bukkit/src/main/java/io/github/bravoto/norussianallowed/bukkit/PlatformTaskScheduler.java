/*
 * Runs plugin tasks on whichever scheduler the server offers. The constructor looks up the
 * region-threaded scheduler methods by reflection once; if any is missing, every call falls back
 * to the classic Bukkit scheduler. Callers schedule for a player or globally, or call capture to
 * turn a command sender into a TaskTarget bound to the thread that owns it. Scheduling methods
 * return false instead of throwing on failure, and each kind of failure is logged only the first
 * time.
 */
package io.github.bravoto.norussianallowed.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class PlatformTaskScheduler implements AutoCloseable {

    /**
     * No-op passed as the second Runnable of the entity scheduler's execute call, so that callback
     * does nothing.
     */
    private static final Runnable RETIRED = () -> {
    };

    private final Plugin plugin;
    private final RegionMethods regionMethods;
    /**
     * One flag per failure kind, set by logOnce; once a flag is set, later failures of that kind
     * are not logged. close shares the global flag.
     */
    private final AtomicBoolean playerFailureLogged = new AtomicBoolean();
    private final AtomicBoolean regionFailureLogged = new AtomicBoolean();
    private final AtomicBoolean globalFailureLogged = new AtomicBoolean();

    PlatformTaskScheduler(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.regionMethods = RegionMethods.find();
    }

    /**
     * Always runs at least one tick later, never in the current tick.
     */
    boolean runForPlayer(Player player, Runnable task) {
        return runForPlayerLater(player, task, 1L);
    }

    boolean runForPlayerLater(Player player, Runnable task, long delayTicks) {
        return runForEntityLater(player, task, delayTicks);
    }

    private boolean runForEntityLater(Entity entity, Runnable task, long delayTicks) {
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(task, "task");
        // Delays below one tick are raised to one, e.g. 0 or -5 becomes 1.
        long safeDelay = Math.max(1L, delayTicks);
        // In classic mode the task runs on the main server thread, so it does not matter which
        // thread owns the entity.
        if (regionMethods == null) {
            try {
                plugin.getServer().getScheduler().runTaskLater(plugin, task, safeDelay);
                return true;
            } catch (RuntimeException | LinkageError exception) {
                logOnce(playerFailureLogged, "A player task could not be scheduled safely", exception);
                return false;
            }
        }
        try {
            // Fetches the entity's own scheduler, then calls execute(plugin, task, RETIRED, delay)
            // on it.
            Object scheduler = regionMethods.entityScheduler().invoke(entity);
            Object scheduled = regionMethods.entityExecute()
                    .invoke(scheduler, plugin, task, RETIRED, safeDelay);
            // Only an explicit false from execute counts as not scheduled; true, or a null result
            // as from a void method, counts as success.
            return !Boolean.FALSE.equals(scheduled);
        } catch (IllegalAccessException | InvocationTargetException
                 | RuntimeException | LinkageError exception) {
            // An InvocationTargetException carries what the scheduler itself threw; logOnce logs
            // that cause.
            logOnce(playerFailureLogged, "A player task could not be scheduled safely", exception);
            return false;
        }
    }

    boolean runGlobal(Runnable task) {
        Objects.requireNonNull(task, "task");
        if (regionMethods == null) {
            try {
                // In classic mode the task runs on the next server tick.
                plugin.getServer().getScheduler().runTask(plugin, task);
                return true;
            } catch (RuntimeException | LinkageError exception) {
                logOnce(globalFailureLogged, "A global task could not be scheduled safely", exception);
                return false;
            }
        }
        try {
            Object scheduler = regionMethods.globalScheduler().invoke(plugin.getServer());
            // Region mode hands the task to the global region scheduler; the return value is not
            // checked.
            regionMethods.globalExecute().invoke(scheduler, plugin, task);
            return true;
        } catch (IllegalAccessException | InvocationTargetException
                 | RuntimeException | LinkageError exception) {
            logOnce(globalFailureLogged, "A global task could not be scheduled safely", exception);
            return false;
        }
    }

    /**
     * Binds the sender now, so later execute calls go to the thread owning that player, entity or
     * command block. Any other sender, such as the console, runs globally.
     */
    TaskTarget capture(CommandSender sender) {
        return capture(sender, 0);
    }

    private TaskTarget capture(CommandSender sender, int proxyDepth) {
        Objects.requireNonNull(sender, "sender");
        // Follows a proxied sender to its caller at most four levels deep; the identity check
        // stops a proxy that names itself as caller. At depth 4 the proxy itself is matched
        // against the checks below.
        if (sender instanceof ProxiedCommandSender && proxyDepth < 4) {
            ProxiedCommandSender proxied = (ProxiedCommandSender) sender;
            CommandSender caller = proxied.getCaller();
            if (caller != sender) {
                return capture(caller, proxyDepth + 1);
            }
        }
        if (sender instanceof Player) {
            Player player = (Player) sender;
            return task -> runForPlayer(player, task);
        }
        if (sender instanceof Entity) {
            Entity entity = (Entity) sender;
            return task -> runForEntityLater(entity, task, 1L);
        }
        if (sender instanceof BlockCommandSender) {
            BlockCommandSender blockSender = (BlockCommandSender) sender;
            // Cloned at capture time, so the target keeps this position whatever later happens to
            // the returned Location.
            Location location = blockSender.getBlock().getLocation().clone();
            return task -> runAt(location, task);
        }
        return this::runGlobal;
    }

    /**
     * Classic mode ignores location and runs on the main thread; region mode schedules on the
     * region that owns location.
     */
    private boolean runAt(Location location, Runnable task) {
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(task, "task");
        if (regionMethods == null) {
            try {
                plugin.getServer().getScheduler().runTask(plugin, task);
                return true;
            } catch (RuntimeException | LinkageError exception) {
                logOnce(regionFailureLogged, "A region task could not be scheduled safely", exception);
                return false;
            }
        }
        try {
            Object scheduler = regionMethods.regionScheduler().invoke(plugin.getServer());
            regionMethods.regionExecute().invoke(scheduler, plugin, location, task);
            return true;
        } catch (IllegalAccessException | InvocationTargetException
                 | RuntimeException | LinkageError exception) {
            logOnce(regionFailureLogged, "A region task could not be scheduled safely", exception);
            return false;
        }
    }

    private void logOnce(AtomicBoolean marker, String message, Throwable throwable) {
        // compareAndSet lets exactly one thread log per flag, even when failures race.
        if (marker.compareAndSet(false, true)) {
            plugin.getLogger().log(Level.SEVERE, message, unwrap(throwable));
        }
    }

    /**
     * Reports the exception thrown inside a reflectively called method rather than the reflection
     * wrapper around it.
     */
    private static Throwable unwrap(Throwable throwable) {
        if (throwable instanceof InvocationTargetException
                && ((InvocationTargetException) throwable).getCause() != null) {
            return ((InvocationTargetException) throwable).getCause();
        }
        return throwable;
    }

    @Override
    public void close() {
        // Classic mode cancels every task this plugin has on the Bukkit scheduler. Region mode
        // cancels only the global region scheduler's tasks here. A failure is logged under the
        // global flag, so it stays silent if a global scheduling failure was already logged.
        if (regionMethods == null) {
            plugin.getServer().getScheduler().cancelTasks(plugin);
            return;
        }
        try {
            Object scheduler = regionMethods.globalScheduler().invoke(plugin.getServer());
            regionMethods.globalCancel().invoke(scheduler, plugin);
        } catch (IllegalAccessException | InvocationTargetException
                 | RuntimeException | LinkageError exception) {
            logOnce(globalFailureLogged, "Global plugin tasks could not be cancelled cleanly", exception);
        }
    }

    /**
     * Returns whether the task was accepted for scheduling, as the run methods report it.
     */
    @FunctionalInterface
    interface TaskTarget {
        boolean execute(Runnable task);
    }

    /**
     * Holds the seven reflected methods that region scheduling needs; an instance exists only when
     * all of them resolved.
     */
    private static final class RegionMethods {
        private final Method globalScheduler;
        private final Method globalExecute;
        private final Method globalCancel;
        private final Method regionScheduler;
        private final Method regionExecute;
        private final Method entityScheduler;
        private final Method entityExecute;

        private RegionMethods(
                Method globalScheduler,
                Method globalExecute,
                Method globalCancel,
                Method regionScheduler,
                Method regionExecute,
                Method entityScheduler,
                Method entityExecute) {
            this.globalScheduler = globalScheduler;
            this.globalExecute = globalExecute;
            this.globalCancel = globalCancel;
            this.regionScheduler = regionScheduler;
            this.regionExecute = regionExecute;
            this.entityScheduler = entityScheduler;
            this.entityExecute = entityExecute;
        }

        private Method globalScheduler() {
            return globalScheduler;
        }

        private Method globalExecute() {
            return globalExecute;
        }

        private Method globalCancel() {
            return globalCancel;
        }

        private Method regionScheduler() {
            return regionScheduler;
        }

        private Method regionExecute() {
            return regionExecute;
        }

        private Method entityScheduler() {
            return entityScheduler;
        }

        private Method entityExecute() {
            return entityExecute;
        }

        /**
         * The scheduler types are taken from the getters' return types, so the lookup needs no
         * compile-time reference to them. Any missing method or linkage problem returns null,
         * which puts the whole scheduler in classic mode.
         */
        private static RegionMethods find() {
            try {
                Method globalScheduler = Server.class.getMethod("getGlobalRegionScheduler");
                Class<?> globalType = globalScheduler.getReturnType();
                Method globalExecute = globalType.getMethod("execute", Plugin.class, Runnable.class);
                Method globalCancel = globalType.getMethod("cancelTasks", Plugin.class);
                Method regionScheduler = Server.class.getMethod("getRegionScheduler");
                Class<?> regionType = regionScheduler.getReturnType();
                Method regionExecute = regionType.getMethod(
                        "execute", Plugin.class, Location.class, Runnable.class);
                Method entityScheduler = Entity.class.getMethod("getScheduler");
                Class<?> entityType = entityScheduler.getReturnType();
                Method entityExecute = entityType.getMethod(
                        "execute", Plugin.class, Runnable.class, Runnable.class, long.class);
                return new RegionMethods(
                        globalScheduler,
                        globalExecute,
                        globalCancel,
                        regionScheduler,
                        regionExecute,
                        entityScheduler,
                        entityExecute);
            } catch (NoSuchMethodException | LinkageError ignored) {
                return null;
            }
        }
    }
}
