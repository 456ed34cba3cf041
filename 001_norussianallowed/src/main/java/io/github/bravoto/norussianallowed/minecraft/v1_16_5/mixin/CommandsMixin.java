/*
 * Injects at the head of method_9249 in class_2170 so that commands sent from a class_3222 source
 * go through MinecraftProtection.blockText as COMMAND actions before they run.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_16_5.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.v1_16_5.MinecraftProtection;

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
    private void noRussianAllowed$filterCommand(
        class_2168 source,
        String commandString,
        CallbackInfoReturnable<Integer> callback
    ) {
        // Sources whose method_9228 result is not a class_3222 are let through unchecked; this
        // includes a null result, since instanceof is false for null.
        if ((Object) source.method_9228() instanceof class_3222
            && MinecraftProtection.blockText((class_3222) (Object) source.method_9228(), ActionType.COMMAND,
                commandString)) {
            // Setting a return value in a cancellable head injection ends the call here, so the
            // command body never runs and the caller gets 0.
            callback.setReturnValue(0);
        }
    }
}
