/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.inventory;

public interface PlayerInventory {
    ItemStack getItemInHand();
}
