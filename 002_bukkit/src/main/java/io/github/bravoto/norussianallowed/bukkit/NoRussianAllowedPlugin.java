/*
 * Starts and stops the plugin's protection. onEnable builds the scheduler, opens the protection
 * manager from the data folder, wires the locale, text and IP listeners and the reload command,
 * then adds bStats. Any runtime or linkage failure in those steps disables the plugin instead of
 * leaving it half active. onDisable releases the pieces in dependency order, with the protection
 * manager last. Reloads go through reloadProtection and applyReloadUpdate, which re-read the
 * configured messages.
 */
package io.github.bravoto.norussianallowed.bukkit;

import io.github.bravoto.norussianallowed.bukkit.metrics.Metrics;
import io.github.bravoto.norussianallowed.core.ConfigException;
import io.github.bravoto.norussianallowed.core.ProtectionManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class NoRussianAllowedPlugin extends JavaPlugin {

    private static final int BSTATS_PLUGIN_ID = 32653;

    /**
     * Null until enableProtection opens it and again after onDisable; other code reads it through
     * protectionManager(), which throws instead of returning null.
     */
    private ProtectionManager protectionManager;
    private PlatformTaskScheduler taskScheduler;
    private PluginCommand reloadCommand;
    private ReloadCommand reloadExecutor;
    private Metrics metrics;
    private AutoCloseable localeRegistration;

    @Override
    public void onEnable() {
        try {
            enableProtection();
        } catch (RuntimeException | LinkageError exception) {
            getLogger().log(Level.SEVERE,
                    "Mandatory protection could not be initialized; NoRussianAllowed will be disabled", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    private void enableProtection() {
        // Order matters: the scheduler and manager come first because the dispatcher, locale
        // protection and listeners take them, and the permission text set below reads the
        // manager's current config.
        taskScheduler = new PlatformTaskScheduler(this);
        protectionManager = ProtectionManager.open(getDataFolder().toPath(), new BukkitPlatformBridge(this));
        ViolationDispatcher dispatcher = new ViolationDispatcher(this, taskScheduler);
        BukkitCompatibility compatibility = new BukkitCompatibility();
        LocaleProtection localeProtection =
                new LocaleProtection(protectionManager, dispatcher, taskScheduler, compatibility);
        // Throws IllegalStateException when neither native locale events nor an enabled
        // ProtocolLib is present; onEnable turns that into a disabled plugin.
        localeRegistration = registerLocaleProtection(compatibility, localeProtection);
        getServer().getPluginManager().registerEvents(
                new ProtectionListener(protectionManager, dispatcher, compatibility, localeProtection),
                this);
        getServer().getPluginManager().registerEvents(new IpProtectionListener(protectionManager, dispatcher), this);
        // A missing command entry fails the whole enable, since requireNonNull throws a
        // NullPointerException, which is a RuntimeException.
        reloadCommand = Objects.requireNonNull(
                getCommand("norussianallowed"),
                "The norussianallowed command is missing from plugin.yml");
        reloadExecutor = new ReloadCommand(this, taskScheduler);
        reloadCommand.setExecutor(reloadExecutor);
        reloadCommand.setTabCompleter(reloadExecutor);
        refreshCommandPermissionMessage();
        // Unlike the steps above, bStats is optional: its failures only log a warning and enabling
        // continues.
        try {
            metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            BukkitMetricsCharts.register(
                    metrics,
                    () -> protectionManager().currentConfig(),
                    compatibility.hasNativeLocaleEvents() ? "Native event" : "ProtocolLib");
        } catch (RuntimeException | LinkageError exception) {
            getLogger().log(Level.WARNING, "bStats could not be initialized; protection remains active", exception);
        }
        getLogger().info("NoRussianAllowed enabled with mandatory locale and text protection");
    }

    @Override
    public void onDisable() {
        // Each resource is copied to a local and its field cleared before closing, so a repeated
        // onDisable skips it. A failure is logged without stopping the remaining steps. The null
        // checks also cover fields left unset when enableProtection threw part way.
        if (localeRegistration != null) {
            AutoCloseable registration = localeRegistration;
            localeRegistration = null;
            try {
                registration.close();
            } catch (Exception | LinkageError exception) {
                logCleanupFailure("The locale listener could not be closed cleanly", exception);
            }
        }
        if (reloadExecutor != null) {
            ReloadCommand executor = reloadExecutor;
            reloadExecutor = null;
            try {
                executor.close();
            } catch (RuntimeException | LinkageError exception) {
                logCleanupFailure("The reload command could not be closed cleanly", exception);
            }
        }
        if (metrics != null) {
            Metrics activeMetrics = metrics;
            metrics = null;
            try {
                activeMetrics.shutdown();
            } catch (RuntimeException | LinkageError exception) {
                logCleanupFailure("bStats could not be closed cleanly", exception);
            }
        }
        if (taskScheduler != null) {
            PlatformTaskScheduler scheduler = taskScheduler;
            taskScheduler = null;
            try {
                scheduler.close();
            } catch (RuntimeException | LinkageError exception) {
                logCleanupFailure("The platform scheduler could not be closed cleanly", exception);
            }
        }
        // Closed last because the listeners, command and chart supplier set up earlier all use it.
        if (protectionManager != null) {
            ProtectionManager manager = protectionManager;
            protectionManager = null;
            try {
                manager.close();
            } catch (RuntimeException | LinkageError exception) {
                logCleanupFailure("The protection manager could not be closed cleanly", exception);
            }
        }
    }

    private void logCleanupFailure(String message, Throwable failure) {
        try {
            getLogger().log(Level.WARNING, message, failure);
        } catch (RuntimeException | LinkageError ignored) {
            // A broken logging integration must not make the shutdown itself fail.
        }
    }

    /**
     * Returns the live manager, or throws NullPointerException before enable has opened it and
     * after onDisable.
     */
    ProtectionManager protectionManager() {
        return Objects.requireNonNull(protectionManager, "The protection manager is not available");
    }

    /**
     * Reloads the config in place; a ConfigException from reload propagates before any message is
     * read. The success text comes from the freshly loaded config, so a changed message shows at
     * once.
     */
    ReloadUpdate reloadProtection() throws ConfigException {
        ProtectionManager manager = protectionManager();
        manager.reload();
        String successMessage = manager.currentConfig().messages().reloadSuccess();
        return new ReloadUpdate(successMessage);
    }

    /**
     * Failures are logged, not thrown, so the reload already done by reloadProtection stands even
     * if this step fails.
     */
    void applyReloadUpdate(ReloadUpdate update) {
        try {
            refreshCommandPermissionMessage();
        } catch (RuntimeException | LinkageError exception) {
            getLogger().log(Level.WARNING, "The reload permission message could not be refreshed", exception);
        }
    }

    /**
     * Does nothing until reloadCommand is set; the configured text is passed through
     * LegacyText.colorize first.
     */
    private void refreshCommandPermissionMessage() {
        if (reloadCommand != null) {
            reloadCommand.setPermissionMessage(
                    LegacyText.colorize(protectionManager().currentConfig().messages().noPermission()));
        }
    }

    private AutoCloseable registerLocaleProtection(
            BukkitCompatibility compatibility,
            LocaleProtection localeProtection) {
        // The native listener is loaded by name through instantiate, so that class is only
        // resolved on this branch.
        if (compatibility.hasNativeLocaleEvents()) {
            Listener listener = instantiate(
                    "io.github.bravoto.norussianallowed.bukkit.NativeLocaleChangeListener",
                    Listener.class,
                    new Class<?>[]{LocaleProtection.class},
                    new Object[]{localeProtection});
            getServer().getPluginManager().registerEvents(listener, this);
            // This branch has nothing extra to close, so an empty AutoCloseable keeps onDisable
            // uniform.
            return () -> {
            };
        }
        if (!getServer().getPluginManager().isPluginEnabled("ProtocolLib")) {
            throw new IllegalStateException(
                    "ProtocolLib is required for locale protection on Minecraft 1.8.8 through 1.11.2");
        }
        getServer().getPluginManager().registerEvents(new LegacyDependencyListener(this), this);
        // The ProtocolLib listener is itself the AutoCloseable that onDisable closes.
        return instantiate(
                "io.github.bravoto.norussianallowed.bukkit.ProtocolLibLocaleListener",
                AutoCloseable.class,
                new Class<?>[]{Plugin.class, LocaleProtection.class},
                new Object[]{this, localeProtection});
    }

    /**
     * Loads className, calls the constructor that matches parameterTypes and casts the result to
     * expectedType. Every lookup, access, constructor, cast or linkage failure is wrapped in
     * IllegalStateException, so callers handle a single runtime type. An exception thrown by the
     * constructor itself arrives inside InvocationTargetException and ends up as the cause.
     */
    private static <T> T instantiate(
            String className,
            Class<T> expectedType,
            Class<?>[] parameterTypes,
            Object[] arguments) {
        try {
            Class<?> implementation = Class.forName(className);
            Constructor<?> constructor = implementation.getDeclaredConstructor(parameterTypes);
            Object instance = constructor.newInstance(arguments);
            return expectedType.cast(instance);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException
                | IllegalAccessException | InvocationTargetException
                | ClassCastException | LinkageError exception) {
            throw new IllegalStateException("A locale compatibility listener could not be initialized", exception);
        }
    }

    static final class ReloadUpdate {
        private final String successMessage;

        ReloadUpdate(String successMessage) {
            this.successMessage = successMessage;
        }

        String successMessage() {
            return successMessage;
        }
    }
}
