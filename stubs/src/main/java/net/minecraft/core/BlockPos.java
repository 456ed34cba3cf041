/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
