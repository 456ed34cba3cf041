/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection; disconnecting removes the player from the server.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public Component disconnectReason() {
        return disconnectReason;
    }

    public void disconnect(Component reason) {
        if (disconnectReason == null) {
            disconnectReason = reason;
            server.getPlayerList().getPlayers().remove(player);
            server.print("disconnected " + player.getGameProfile().name() + ": " + reason);
        }
    }
}
