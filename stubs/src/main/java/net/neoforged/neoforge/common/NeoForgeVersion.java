/* Stand-in for NeoForge, which no registry serves: only the members this project calls. */
package net.neoforged.neoforge.common;

public final class NeoForgeVersion {
    private NeoForgeVersion() {
    }

    public static String getVersion() {
        return "21.11.0-standin";
    }
}
