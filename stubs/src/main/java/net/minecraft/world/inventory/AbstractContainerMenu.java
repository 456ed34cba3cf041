/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    private int fullStateBroadcasts;

    public void broadcastFullState() {
        fullStateBroadcasts++;
    }

    public int fullStateBroadcasts() {
        return fullStateBroadcasts;
    }
}
