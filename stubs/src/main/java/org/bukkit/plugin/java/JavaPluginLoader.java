/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads a plug-in as the server does: plugin.yml names the main class, which the plug-in's class
 * loader creates; the data folder is named after the plug-in.
 */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    public static JavaPlugin load(Server server, ClassLoader loader, File pluginsFolder, Logger logger)
            throws IOException, ReflectiveOperationException {
        URL resource = loader.getResource("plugin.yml");
        if (resource == null) {
            throw new IOException("plugin.yml is missing");
        }
        Map<String, Object> values;
        try (InputStream input = resource.openStream()) {
            values = new Yaml().load(input);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(values);
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), logger);
        return plugin;
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
