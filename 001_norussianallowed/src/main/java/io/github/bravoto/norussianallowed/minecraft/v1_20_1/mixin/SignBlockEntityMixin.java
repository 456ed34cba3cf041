/*
 * Runs before method_49836 of class_2625 and joins the submitted lines with newlines, then checks
 * the result as ActionType.SIGN for class_3222 players. When the text is blocked, the sign gets
 * method_11306(null). If it has a level, method_8413 is called there with its position and current
 * state, and then the update is cancelled.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_20_1.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.v1_20_1.MinecraftProtection;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2625;
import net.minecraft.class_3222;
import net.minecraft.class_5837;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2625.class)
abstract class SignBlockEntityMixin {
    @Inject(method = "method_49836", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterSign(class_1657 player, boolean frontText, List<class_5837> lines, CallbackInfo callback) {
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }

        String text = lines.stream()
            .map(class_5837::comp_841)
            .collect(Collectors.joining("\n"));
        if (!MinecraftProtection.blockText(serverPlayer, ActionType.SIGN, text)) {
            return;
        }

        // The cast through Object is needed because the mixin class is not a class_2625 at compile
        // time.
        class_2625 sign = (class_2625) (Object) this;
        sign.method_11306(null);
        class_1937 level = sign.method_10997();
        // method_10997 may return null, and in that case only the level step is skipped.
        if (level != null) {
            // The same current state is passed as both the old and the new state, with flag value
            // 3.
            level.method_8413(sign.method_11016(), sign.method_11010(), sign.method_11010(), 3);
        }

        callback.cancel();
    }
}
