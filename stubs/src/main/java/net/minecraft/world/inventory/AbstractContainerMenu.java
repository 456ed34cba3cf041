/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /**
     * Resends the menu's contents to the client; the stand-in has no client to send them to.
     */
    public void broadcastFullState() {
    }
}
