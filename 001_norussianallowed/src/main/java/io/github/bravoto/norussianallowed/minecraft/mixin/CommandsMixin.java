/*
 * Runs at the start of Commands.performCommand and cancels the command when
 * MinecraftProtection.blockText rejects the raw command string for the issuing player.
 */
package io.github.bravoto.norussianallowed.minecraft.mixin;

import com.mojang.brigadier.ParseResults;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.MinecraftProtection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Commands.class, remap = false)
abstract class CommandsMixin {
    @Inject(method = "performCommand", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterCommand(
            ParseResults<CommandSourceStack> command,
            String commandString,
            CallbackInfo callback
    ) {
        ServerPlayer player = command.getContext().getSource().getPlayer();
        // getPlayer gives null for sources that are not players, such as the console, so those
        // commands skip blockText and always run; cancelling at HEAD stops the command before any
        // of it executes.
        if (player != null && MinecraftProtection.blockText(player, ActionType.COMMAND, commandString)) {
            callback.cancel();
        }
    }
}
