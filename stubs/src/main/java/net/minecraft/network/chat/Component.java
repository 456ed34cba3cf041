/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /**
     * The plain text, without formatting.
     */
    String getString();
}
