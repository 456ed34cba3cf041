/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.server.network;

public record FilteredText(String raw) {
}
