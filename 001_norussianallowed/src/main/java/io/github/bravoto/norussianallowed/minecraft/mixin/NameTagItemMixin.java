/*
 * Stops a name tag from renaming a living entity when MinecraftProtection.blockText rejects the
 * tag's custom name for the server-side player. The check runs at the head of
 * NameTagItem.interactLivingEntity, and setting a return value there skips the vanilla renaming
 * entirely.
 */
package io.github.bravoto.norussianallowed.minecraft.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.MinecraftProtection;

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

@Mixin(value = NameTagItem.class, remap = false)
abstract class NameTagItemMixin {
    @Inject(method = "interactLivingEntity", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterEntityName(
            ItemStack itemStack,
            Player player,
            LivingEntity target,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> callback
    ) {
        // Calls made with a plain Player rather than a ServerPlayer are not checked.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // A tag without a CUSTOM_NAME component gives null here and is passed on to vanilla;
        // getString flattens the component to plain text for the check.
        Component customName = itemStack.get(DataComponents.CUSTOM_NAME);
        if (customName != null && MinecraftProtection.blockText(serverPlayer, ActionType.ENTITY_NAME, customName.getString())) {
            // Setting a return value on a cancellable injection also cancels the method, so the
            // entity keeps its old name.
            callback.setReturnValue(InteractionResult.FAIL);
        }
    }
}
