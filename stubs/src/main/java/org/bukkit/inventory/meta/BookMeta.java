/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    boolean hasTitle();

    String getTitle();

    boolean setTitle(String title);

    List<String> getPages();

    void setPages(List<String> pages);
}
