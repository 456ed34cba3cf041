/* Stand-in for Fabric Loader and Fabric API, which no registry serves: only the members this project calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * The loader as the stand-in host set it up: its config folder and the versions of its mods.
 */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path configDir;
    private final Map<String, String> modVersions;

    private FabricLoader(Path configDir, Map<String, String> modVersions) {
        this.configDir = configDir;
        this.modVersions = modVersions;
    }

    public static void setUp(Path gameDir, Map<String, String> modVersions) {
        instance = new FabricLoader(gameDir.resolve("config"), modVersions);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        String version = modVersions.get(id);
        return version == null ? Optional.empty() : Optional.of(() -> () -> () -> version);
    }
}
