/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
