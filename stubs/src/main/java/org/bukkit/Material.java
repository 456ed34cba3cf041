/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit;

public enum Material {
    AIR,
    PAPER,
    NAME_TAG,
    WRITABLE_BOOK
}
