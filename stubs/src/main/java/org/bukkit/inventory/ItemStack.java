/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /**
     * A copy, as on a real server: changing it does not change the item until setItemMeta.
     */
    public ItemMeta getItemMeta() {
        return type == Material.AIR ? null : new Meta(meta);
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : new Meta(meta);
        return true;
    }

    /**
     * The one meta type of the stand-in: a display name, and a title and pages for books.
     */
    static final class Meta implements BookMeta {
        private String displayName;
        private String title;
        private java.util.List<String> pages = new java.util.ArrayList<>();

        Meta(ItemMeta source) {
            if (source instanceof Meta) {
                Meta other = (Meta) source;
                displayName = other.displayName;
                title = other.title;
                pages = new java.util.ArrayList<>(other.pages);
            }
        }

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public boolean hasTitle() {
            return title != null;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean setTitle(String value) {
            title = value;
            return true;
        }

        @Override
        public java.util.List<String> getPages() {
            return java.util.Collections.unmodifiableList(pages);
        }

        @Override
        public void setPages(java.util.List<String> values) {
            pages = new java.util.ArrayList<>(values);
        }
    }
}
