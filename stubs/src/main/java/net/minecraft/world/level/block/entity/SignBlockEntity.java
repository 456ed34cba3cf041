/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.world.level.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity {
    private final BlockPos pos = new BlockPos(0, 64, 0);
    private final BlockState state = new BlockState();
    private UUID allowedPlayerEditor;

    public void setAllowedPlayerEditor(UUID player) {
        allowedPlayerEditor = player;
    }

    /**
     * Always null in this stub, unlike Minecraft, where a placed sign returns its level.
     */
    public Level getLevel() {
        return null;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return state;
    }
}
