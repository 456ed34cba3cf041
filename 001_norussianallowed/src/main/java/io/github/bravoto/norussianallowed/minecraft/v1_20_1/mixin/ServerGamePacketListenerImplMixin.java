/*
 * Hooks four handlers of class_3244 and sends the text each one receives to MinecraftProtection,
 * together with the shadowed player. Item renames, writable books and signed books go through
 * blockText. Locale updates go through blockLocale. A blocked handler is cancelled, so its
 * original body never completes. join flattens book pages for both book handlers.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_20_1.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.v1_20_1.MinecraftProtection;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_1706;
import net.minecraft.class_2803;
import net.minecraft.class_2855;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5837;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
abstract class ServerGamePacketListenerImplMixin {
    /**
     * This is the player bound to this listener, and every handler passes it to
     * MinecraftProtection.
     */
    @Shadow
    public class_3222 field_14140;

    /**
     * The hook sits just before the call to class_1706.method_7625, not at HEAD, so it runs only
     * when the handler reaches that call.
     */
    @Inject(method = "method_12060", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1706;method_7625(Ljava/lang/String;)Z"), cancellable = true)
    private void noRussianAllowed$filterItemRename(class_2855 packet, CallbackInfo callback) {
        if (MinecraftProtection.blockText(this.field_14140, ActionType.ITEM_RENAME, packet.method_12407())) {
            // The name is cleared only when the player's open menu field_7512 really is a
            // class_1706. Cancelling afterwards skips the original method_7625 call with the
            // packet's text.
            if (this.field_14140.field_7512 instanceof class_1706 menu) {
                menu.method_7625("");
            }

            callback.cancel();
        }
    }

    @Inject(method = "method_31278", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterWritableBook(List<class_5837> contents, int slot, CallbackInfo callback) {
        if (MinecraftProtection.blockText(this.field_14140, ActionType.BOOK, join(contents))) {
            // method_37420 is called on field_7498 before cancelling, and the same step appears in
            // both book handlers.
            this.field_14140.field_7498.method_37420();
            callback.cancel();
        }
    }

    @Inject(method = "method_31276", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterSignedBook(class_5837 title, List<class_5837> contents, int slot, CallbackInfo callback) {
        // The title comes first, then the pages, all split by newlines. For example, title "A"
        // with pages "b" and "c" gives "A\nb\nc".
        String text = title.comp_841() + "\n" + join(contents);
        if (MinecraftProtection.blockText(this.field_14140, ActionType.BOOK, text)) {
            this.field_14140.field_7498.method_37420();
            callback.cancel();
        }
    }

    @Inject(method = "method_12069", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterLocaleUpdate(class_2803 packet, CallbackInfo callback) {
        if (MinecraftProtection.blockLocale(this.field_14140, packet.comp_266())) {
            callback.cancel();
        }
    }

    /**
     * Each page's comp_841 text is joined with "\n", so an empty list gives an empty string and
     * one page gives its text alone.
     */
    private static String join(List<class_5837> contents) {
        return contents.stream()
            .map(class_5837::comp_841)
            .collect(Collectors.joining("\n"));
    }
}
