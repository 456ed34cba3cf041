/*
 * Hooks packet handlers on class_3244 so that chat, item renames, book titles and pages, sign
 * lines and the reported locale are checked by MinecraftProtection before the handler acts. Each
 * hook tests the shadowed field_14140 player and cancels the handler when the check blocks. The
 * rename, book and sign hooks also change some game state before cancelling.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_18_2.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.v1_18_2.MinecraftProtection;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_1706;
import net.minecraft.class_1937;
import net.minecraft.class_2625;
import net.minecraft.class_2797;
import net.minecraft.class_2803;
import net.minecraft.class_2855;
import net.minecraft.class_2877;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5513;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
abstract class ServerGamePacketListenerImplMixin {
  /**
   * The player served by this listener, mapped onto the target's own field, and every check below
   * is made against it.
   */
  @Shadow
  public class_3222 field_14140;

  @Inject(method = "method_12048", at = @At("HEAD"), cancellable = true)
  private void noRussianAllowed$filterChat(class_2797 packet, CallbackInfo callback) {
    if (MinecraftProtection.blockText(field_14140, ActionType.CHAT, packet.method_12114())) {
      callback.cancel();
    }
  }

  /**
   * Runs just before method_12060 calls class_1706.method_7625 with the packet's text, not at the
   * head, so the handler's earlier steps still run.
   */
  @Inject(
      method = "method_12060",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/class_1706;method_7625(Ljava/lang/String;)V"),
      cancellable = true)
  private void noRussianAllowed$filterItemRename(class_2855 packet, CallbackInfo callback) {
    if (MinecraftProtection.blockText(field_14140, ActionType.ITEM_RENAME, packet.method_12407())) {
      // If the text is blocked and the open field_7512 menu is a class_1706, it is given an empty
      // string instead. Cancelling then skips the call that would pass the rejected text.
      if (field_14140.field_7512 instanceof class_1706 menu) {
        menu.method_7625("");
      }
      callback.cancel();
    }
  }

  @Inject(method = "method_31278", at = @At("HEAD"), cancellable = true)
  private void noRussianAllowed$filterWritableBook(
      List<class_5513.class_5837> contents,
      int slot,
      CallbackInfo callback) {
    if (MinecraftProtection.blockText(field_14140, ActionType.BOOK, join(contents))) {
      // method_37420 is called on field_7498 before cancelling, the same step the signed-book hook
      // takes.
      field_14140.field_7498.method_37420();
      callback.cancel();
    }
  }

  @Inject(method = "method_31276", at = @At("HEAD"), cancellable = true)
  private void noRussianAllowed$filterSignedBook(
      class_5513.class_5837 title,
      List<class_5513.class_5837> contents,
      int slot,
      CallbackInfo callback) {
    // The title and the pages are checked as one string, so title T with pages a and b becomes T,
    // newline, a, newline, b.
    String text = title.method_33801() + "\n" + join(contents);
    if (MinecraftProtection.blockText(field_14140, ActionType.BOOK, text)) {
      field_14140.field_7498.method_37420();
      callback.cancel();
    }
  }

  @Inject(method = "method_31282", at = @At("HEAD"), cancellable = true)
  private void noRussianAllowed$filterSign(
      class_2877 packet,
      List<class_5513.class_5837> lines,
      CallbackInfo callback) {
    String text = join(lines);
    if (!MinecraftProtection.blockText(field_14140, ActionType.SIGN, text)) {
      return;
    }

    class_1937 level = field_14140.method_14220();
    // If the block entity at the packet's position is a class_2625, it gets method_11306(null) and
    // method_11303(false), and then method_8413 is called with the same state as old and new. The
    // handler is cancelled even when no such entity is found.
    if (level.method_8321(packet.method_12510()) instanceof class_2625 sign) {
      sign.method_11306(null);
      sign.method_11303(false);
      level.method_8413(sign.method_11016(), sign.method_11010(), sign.method_11010(), 3);
    }
    callback.cancel();
  }

  @Inject(method = "method_12069", at = @At("HEAD"), cancellable = true)
  private void noRussianAllowed$filterLocaleUpdate(class_2803 packet, CallbackInfo callback) {
    if (MinecraftProtection.blockLocale(field_14140, packet.comp_266())) {
      callback.cancel();
    }
  }

  /**
   * Joins each entry's method_33801 text with newlines. An empty list gives an empty string, and
   * the entries x and y give x, newline, y.
   */
  private static String join(List<class_5513.class_5837> contents) {
    return contents.stream().map(class_5513.class_5837::method_33801).collect(Collectors.joining("\n"));
  }
}
