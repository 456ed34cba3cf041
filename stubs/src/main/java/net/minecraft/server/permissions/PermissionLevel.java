/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.server.permissions;

/**
 * A permission level: operators hold 4, other players 0, the console 4.
 */
public record PermissionLevel(int level) {
    public boolean check(PermissionLevel held) {
        return held.level >= level;
    }
}
