/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    public record Bound(String name) {
    }
}
