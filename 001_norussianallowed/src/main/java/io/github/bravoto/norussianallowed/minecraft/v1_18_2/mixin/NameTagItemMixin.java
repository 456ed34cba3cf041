/*
 * Runs at the head of method_7847 on class_1807 and checks the custom name of the item stack under
 * ActionType.ENTITY_NAME. If MinecraftProtection.blockText rejects the name, the method ends early
 * with class_1269.field_5814, so none of its original logic runs.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_18_2.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.v1_18_2.MinecraftProtection;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1807;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1807.class)
abstract class NameTagItemMixin {
  @Inject(method = "method_7847", at = @At("HEAD"), cancellable = true)
  private void noRussianAllowed$filterEntityName(
      class_1799 itemStack,
      class_1657 player,
      class_1309 target,
      class_1268 hand,
      CallbackInfoReturnable<class_1269> callback) {
    // Only class_3222 players are checked, and any other class_1657 gets the unmodified method.
    if (!(player instanceof class_3222 serverPlayer)) {
      return;
    }

    class_2561 customName = itemStack.method_7964();
    if (MinecraftProtection.blockText(serverPlayer, ActionType.ENTITY_NAME, customName.getString())) {
      // The return value cancels the target, so nothing after its head executes.
      callback.setReturnValue(class_1269.field_5814);
    }
  }
}
