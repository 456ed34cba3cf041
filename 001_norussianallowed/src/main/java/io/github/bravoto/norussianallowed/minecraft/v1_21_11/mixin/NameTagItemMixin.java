/*
 * Runs on the server before a name tag is used on a living entity. If the tag has a custom name
 * and MinecraftProtection.blockText says to block it for that player under ActionType.ENTITY_NAME,
 * the interaction returns FAIL and vanilla naming never runs. Otherwise the original method
 * continues unchanged.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_21_11.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.v1_21_11.MinecraftProtection;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.NameTagItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NameTagItem.class)
abstract class NameTagItemMixin {
    @Inject(method = "interactLivingEntity", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterEntityName(
        ItemStack itemStack,
        Player player,
        LivingEntity target,
        InteractionHand hand,
        CallbackInfoReturnable<InteractionResult> callback
    ) {
        // blockText needs a ServerPlayer, so any other player is not checked and the vanilla
        // method runs as usual.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // A tag without a custom name gives null here and is let through without a check.
        Component customName = itemStack.get(DataComponents.CUSTOM_NAME);
        if (customName != null && MinecraftProtection.blockText(serverPlayer, ActionType.ENTITY_NAME, customName.getString())) {
            callback.setReturnValue(InteractionResult.FAIL);
        }
    }
}
