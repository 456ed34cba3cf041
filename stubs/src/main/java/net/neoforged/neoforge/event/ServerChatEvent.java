/* Stand-in for NeoForge, which no registry serves: only the members this project calls. */
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Canceling only sets a flag; unlike NeoForge, later listeners still get it.
 */
public final class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final String rawText;
    private boolean canceled;

    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getRawText() {
        return rawText;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean value) {
        canceled = value;
    }
}
