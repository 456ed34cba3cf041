/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    YamlConfigurationOptions() {
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }

    String header() {
        return header;
    }
}
