/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.world.level.block.state;

public final class BlockState {
}
