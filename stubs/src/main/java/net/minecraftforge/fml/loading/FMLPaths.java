/* Stand-in for Forge, which no registry serves: only the members this project calls. */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setUp(Path directory) {
        gameDir = directory;
    }

    public Path get() {
        return gameDir.resolve(relative).toAbsolutePath();
    }
}
