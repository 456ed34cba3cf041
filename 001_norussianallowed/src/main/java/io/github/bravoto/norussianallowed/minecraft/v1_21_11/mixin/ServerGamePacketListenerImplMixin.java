/*
 * Hooks the server's per-player packet handler to screen player-written text before vanilla code
 * applies it: anvil renames, book edits, book signing and client locale updates. Each hook asks
 * MinecraftProtection about the shadowed player and cancels the rest of the vanilla handler when
 * told to block. Book pages are flattened by join, so each check sees one newline-separated
 * string.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_21_11.mixin;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.minecraft.v1_21_11.MinecraftProtection;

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

@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerImplMixin {
    /**
     * This is the handler's own field for the connected player, and every hook passes it to
     * MinecraftProtection.
     */
    @Shadow
    public ServerPlayer player;

    /**
     * Injected just before the AnvilMenu.setItemName call, so cancelling here keeps the requested
     * name from being stored.
     */
    @Inject(
        method = "handleRenameItem",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/inventory/AnvilMenu;setItemName(Ljava/lang/String;)Z"
        ),
        cancellable = true
    )
    private void noRussianAllowed$filterItemRename(ServerboundRenameItemPacket packet, CallbackInfo callback) {
        if (MinecraftProtection.blockText(this.player, ActionType.ITEM_RENAME, packet.getName())) {
            // Clearing the name resets the anvil's pending name. The instanceof check is needed
            // because the open container may be some other menu.
            if (this.player.containerMenu instanceof AnvilMenu menu) {
                menu.setItemName("");
            }
            callback.cancel();
        }
    }

    @Inject(method = "updateBookContents", at = @At("HEAD"), cancellable = true)
    private void noRussianAllowed$filterWritableBook(List<FilteredText> contents, int slot, CallbackInfo callback) {
        if (MinecraftProtection.blockText(this.player, ActionType.BOOK, join(contents))) {
            // Resyncs the player's inventory so the client drops its locally edited book and shows
            // the server's copy again.
            this.player.inventoryMenu.broadcastFullState();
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
        // Title and pages are checked as one string. For example, title "A" with pages "b" and "c"
        // gives "A\nb\nc".
        String text = title.raw() + "\n" + join(contents);
        if (MinecraftProtection.blockText(this.player, ActionType.BOOK, text)) {
            this.player.inventoryMenu.broadcastFullState();
            callback.cancel();
        }
    }

    /**
     * Injected at the updateOptions call, so cancelling skips that call and leaves the player's
     * stored client options, locale included, as they were.
     */
    @Inject(
        method = "handleClientInformation",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;updateOptions(Lnet/minecraft/server/level/ClientInformation;)V"
        ),
        cancellable = true
    )
    private void noRussianAllowed$filterLocaleUpdate(ServerboundClientInformationPacket packet, CallbackInfo callback) {
        ClientInformation information = packet.information();
        if (MinecraftProtection.blockLocale(this.player, information.language())) {
            callback.cancel();
        }
    }

    /**
     * Joins the raw text of each entry with "\n". An empty list gives an empty string.
     */
    private static String join(List<FilteredText> contents) {
        return contents.stream().map(FilteredText::raw).collect(Collectors.joining("\n"));
    }
}
