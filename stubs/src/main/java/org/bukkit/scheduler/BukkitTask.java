/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
