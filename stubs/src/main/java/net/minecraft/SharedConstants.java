/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return new WorldVersion("1.21.11");
    }

    public record WorldVersion(String name) {
    }
}
