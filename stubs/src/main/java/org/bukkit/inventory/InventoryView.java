/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final InventoryType type;

    public InventoryView(InventoryType type) {
        this.type = type;
    }

    public InventoryType getType() {
        return type;
    }
}
