/*
 * Adapts a Bukkit plugin to the core PlatformBridge, reporting the server's identity and sending
 * log messages to the plugin's own logger.
 */
package io.github.bravoto.norussianallowed.bukkit;

import io.github.bravoto.norussianallowed.core.PlatformBridge;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

final class BukkitPlatformBridge implements PlatformBridge {
    private final JavaPlugin plugin;
    private final String platformName;
    private final String platformVersion;

    BukkitPlatformBridge(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        Server server = plugin.getServer();
        this.platformName = server.getName();
        // Name and version are read once here, so later calls return the values from construction.
        // The version combines the server version with the Bukkit API version in parentheses.
        this.platformVersion = server.getVersion() + " (" + server.getBukkitVersion() + ')';
    }

    @Override
    public String platformName() {
        return platformName;
    }

    @Override
    public String platformVersion() {
        return platformVersion;
    }

    @Override
    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void logWarning(String message) {
        plugin.getLogger().warning(message);
    }

    @Override
    public void logWarning(String message, Throwable throwable) {
        plugin.getLogger().log(Level.WARNING, message, throwable);
    }
}
