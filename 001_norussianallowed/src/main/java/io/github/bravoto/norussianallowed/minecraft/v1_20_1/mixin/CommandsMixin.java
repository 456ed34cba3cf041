/*
 * Runs before method_9249 of class_2170 on each call. When the command's source yields a player
 * and MinecraftProtection.blockText flags the raw command string as ActionType.COMMAND, the call
 * returns 0 and the original body never runs.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_20_1.mixin;

import com.mojang.brigadier.ParseResults;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.v1_20_1.MinecraftProtection;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2170.class)
abstract class CommandsMixin {
    @Inject(method = "method_9249", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterCommand(ParseResults<class_2168> command, String commandString, CallbackInfoReturnable<Integer> callback) {
        // method_44023 can return null, as the check below allows, and such sources are never
        // filtered.
        class_3222 player = command.getContext().getSource().method_44023();
        if (player != null && MinecraftProtection.blockText(player, ActionType.COMMAND, commandString)) {
            // Setting a return value on a cancellable HEAD injection cancels the target method, so
            // 0 becomes its result.
            callback.setReturnValue(0);
        }
    }
}
