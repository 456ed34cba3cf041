/*
 * Runs before a sign block entity accepts new text from a player. The lines are joined with
 * newlines and passed to MinecraftProtection.blockText under ActionType.SIGN. When the text is
 * blocked, the player is no longer the sign's allowed editor, the unchanged sign is resent, and
 * vanilla updateSignText is cancelled, so neither side of the sign changes.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_21_11.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.v1_21_11.MinecraftProtection;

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

@Mixin(SignBlockEntity.class)
abstract class SignBlockEntityMixin {
    @Inject(method = "updateSignText", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterSign(
        Player player,
        boolean frontText,
        List<FilteredText> lines,
        CallbackInfo callback
    ) {
        // Only server players are checked, and any other player falls through to vanilla.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        String text = lines.stream().map(FilteredText::raw).collect(Collectors.joining("\n"));
        if (!MinecraftProtection.blockText(serverPlayer, ActionType.SIGN, text)) {
            return;
        }

        // Casting through Object is how a mixin reaches its target, and at runtime this object is
        // the SignBlockEntity.
        SignBlockEntity sign = (SignBlockEntity) (Object) this;
        // Clearing the allowed editor removes this player's right to keep submitting text for the
        // sign.
        sign.setAllowedPlayerEditor(null);
        Level level = sign.getLevel();
        // When the sign has no level, no update is sent, but the edit is still cancelled below.
        if (level != null) {
            // Resend the unchanged sign so the client drops its edited text
            level.sendBlockUpdated(sign.getBlockPos(), sign.getBlockState(), sign.getBlockState(), 3);
        }
        callback.cancel();
    }
}
