/* Stand-in for Forge, which no registry serves: only the members this project calls. */
package net.minecraftforge.versions.forge;

public final class ForgeVersion {
    private ForgeVersion() {
    }

    public static String getVersion() {
        return "61.0.0-standin";
    }
}
