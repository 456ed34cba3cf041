/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.network.protocol.game;

public final class ServerboundRenameItemPacket {
    private final String name;

    public ServerboundRenameItemPacket(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
