/* Stand-in Bukkit server, not a real one: it does the host's part for the plug-in and no more. */
package standin.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Finds the @EventHandler methods of registered listeners and calls them by priority, skipping
 * those that ignore cancelled events once an event is cancelled.
 */
final class StandinPluginManager implements PluginManager {
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Consumer<Throwable> failures;

    StandinPluginManager(Consumer<Throwable> failures) {
        this.failures = failures;
    }

    void add(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public handlers, while Bukkit also takes the listener class's
        // private declared ones; nor does this stub refuse a disabled plugin, as Bukkit does.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.annotation.priority()));
        for (Handler handler : matching) {
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable
                    && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException exception) {
                failures.accept(exception.getCause());
            } catch (IllegalAccessException exception) {
                failures.accept(exception);
            }
        }
    }

    void enablePlugin(JavaPlugin plugin) {
        JavaPluginLoader.setEnabled(plugin, true);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled() && plugin instanceof JavaPlugin) {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
            plugin.getServer().getScheduler().cancelTasks(plugin);
            handlers.removeIf(handler -> handler.plugin == plugin);
            // Fired after onDisable and after the plugin's own handlers are removed, so they never
            // receive it, whereas Bukkit fires it before onDisable.
            callEvent(new PluginDisableEvent(plugin));
        }
    }

    void disablePlugins() {
        plugins.forEach(this::disablePlugin);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return plugins.stream().anyMatch(plugin -> plugin.getName().equals(name) && plugin.isEnabled());
    }

    private static final class Handler {
        private final Plugin plugin;
        private final Listener listener;
        private final Method method;
        private final EventHandler annotation;

        private Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.annotation = annotation;
        }
    }
}
