/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.world.inventory;

public class AnvilMenu extends AbstractContainerMenu {
    private String itemName = "";

    public boolean setItemName(String name) {
        itemName = name;
        return true;
    }
}
