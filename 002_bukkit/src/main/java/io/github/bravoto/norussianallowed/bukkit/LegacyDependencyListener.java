/*
 * Disables this plugin when the plugin named ProtocolLib is disabled, logging a severe message
 * first.
 */
package io.github.bravoto.norussianallowed.bukkit;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;

final class LegacyDependencyListener implements Listener {
    private final NoRussianAllowedPlugin plugin;

    LegacyDependencyListener(NoRussianAllowedPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        // Ignores every other plugin. The isEnabled check skips the disable when this plugin is
        // already stopped.
        if (!"ProtocolLib".equals(event.getPlugin().getName()) || !plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().severe("ProtocolLib stopped while legacy locale protection "
                + "was active; NoRussianAllowed will be disabled");
        plugin.getServer().getPluginManager().disablePlugin(plugin);
    }
}
