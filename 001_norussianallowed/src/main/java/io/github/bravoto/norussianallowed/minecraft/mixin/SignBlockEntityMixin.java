/*
 * Rejects sign edits when MinecraftProtection.blockText blocks the combined line text for the
 * editing server player. The hook runs at the head of SignBlockEntity.updateSignText. On a block
 * it clears the sign's allowed editor, resends the sign's current state to clients and cancels the
 * update, so the old text stays.
 */
package io.github.bravoto.norussianallowed.minecraft.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.MinecraftProtection;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SignBlockEntity.class, remap = false)
abstract class SignBlockEntityMixin {
    @Inject(method = "updateSignText", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterSign(
            Player player,
            boolean frontText,
            List<FilteredText> lines,
            CallbackInfo callback
    ) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // The lines are joined with newlines so one check covers the whole face, using the raw
        // rather than the filtered text.
        String text = lines.stream().map(FilteredText::raw).collect(Collectors.joining("\n"));
        if (!MinecraftProtection.blockText(serverPlayer, ActionType.SIGN, text)) {
            return;
        }

        // The cast through Object is how mixin code reaches the SignBlockEntity it is applied to.
        SignBlockEntity sign = (SignBlockEntity) (Object) this;
        // Clears the player who was recorded as allowed to edit this sign.
        sign.setAllowedPlayerEditor(null);

        Level level = sign.getLevel();
        if (level != null) {
            // resend the unchanged sign to clients (flags 3 = neighbours and clients)
            level.sendBlockUpdated(sign.getBlockPos(), sign.getBlockState(), sign.getBlockState(), 3);
        }

        callback.cancel();
    }
}
