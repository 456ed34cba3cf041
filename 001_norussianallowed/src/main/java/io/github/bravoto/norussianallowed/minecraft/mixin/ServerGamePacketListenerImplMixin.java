/*
 * Filters text a player sends in packets: anvil item names, writable book edits, signed book
 * titles and pages, and the client language. Each handler asks MinecraftProtection about the
 * listener's own player. On a block, the vanilla step is cancelled and, for anvils and books,
 * state is pushed back to the client.
 */
package io.github.bravoto.norussianallowed.minecraft.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.MinecraftProtection;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.common.ServerboundClientInformationPacket;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.AnvilMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
abstract class ServerGamePacketListenerImplMixin {
    @Shadow
    public ServerPlayer player;

    /**
     * Injects just before the call to AnvilMenu.setItemName, so the name is checked right before
     * it would be stored.
     */
    @Inject(
            method = "handleRenameItem",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/AnvilMenu;setItemName(Ljava/lang/String;)Z"),
            cancellable = true
    )
    private void noRussianAllowed$filterItemRename(ServerboundRenameItemPacket packet, CallbackInfo callback) {
        if (MinecraftProtection.blockText(player, ActionType.ITEM_RENAME, packet.getName())) {
            if (player.containerMenu instanceof AnvilMenu menu) {
                // Clears the name the open anvil currently holds before the handler is cancelled.
                menu.setItemName("");
            }

            callback.cancel();
        }
    }

    @Inject(method = "updateBookContents", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterWritableBook(List<FilteredText> contents, int slot, CallbackInfo callback) {
        if (MinecraftProtection.blockText(player, ActionType.BOOK, join(contents))) {
            // Rebroadcasting the inventory sends the unchanged book back to the client, whose
            // screen may still show the edited pages.
            player.inventoryMenu.broadcastFullState();
            callback.cancel();
        }
    }

    @Inject(method = "signBook", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterSignedBook(
            FilteredText title,
            List<FilteredText> contents,
            int slot,
            CallbackInfo callback
    ) {
        // One string covers the title and the pages. For a title and two pages, it holds three
        // newline-separated lines.
        String text = title.raw() + "\n" + join(contents);
        if (MinecraftProtection.blockText(player, ActionType.BOOK, text)) {
            player.inventoryMenu.broadcastFullState();
            callback.cancel();
        }
    }

    /**
     * Injects just before ServerPlayer.updateOptions, so a blocked language leaves the player's
     * current options in place.
     */
    @Inject(
            method = "handleClientInformation",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;updateOptions(Lnet/minecraft/server/level/ClientInformation;)V"),
            cancellable = true
    )
    private void noRussianAllowed$filterLocaleUpdate(ServerboundClientInformationPacket packet, CallbackInfo callback) {
        ClientInformation information = packet.information();
        if (MinecraftProtection.blockLocale(player, information.language())) {
            callback.cancel();
        }
    }

    /**
     * Joins the raw text of each entry with newlines; an empty list gives an empty string.
     */
    private static String join(List<FilteredText> contents) {
        return contents.stream().map(FilteredText::raw).collect(Collectors.joining("\n"));
    }
}
