/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.command;

import org.bukkit.block.Block;

public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
