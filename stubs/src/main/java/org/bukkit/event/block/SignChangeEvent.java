/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class SignChangeEvent extends Event implements Cancellable {
    private final Player player;
    private final String[] lines;

    public SignChangeEvent(Player player, String[] lines) {
        this.player = player;
        this.lines = lines.clone();
    }

    public Player getPlayer() {
        return player;
    }

    public String[] getLines() {
        return lines;
    }
}
