/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
