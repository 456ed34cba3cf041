/* Stand-in Bukkit server, not a real one: it does the host's part for the plug-in and no more. */
package standin.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player that records what it is sent.
 */
public final class StandinPlayer implements Player, PlayerInventory {
    private final StandinServer server;
    private final String name;
    private final UUID uniqueId;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile String locale;
    private volatile String kickMessage;
    private ItemStack itemInHand = new ItemStack(Material.AIR);

    StandinPlayer(StandinServer server, String name, UUID uniqueId, String locale) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.locale = locale;
    }

    public List<String> messages() {
        return messages;
    }

    public String kickMessage() {
        return kickMessage;
    }

    void setLocale(String value) {
        locale = value;
    }

    void setItemInHand(ItemStack item) {
        itemInHand = item;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(name) == this;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("to " + name + ": " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the plugin.yml default and op status decide here, while Bukkit also weighs
        // permission attachments and parent permissions.
        return server.hasPermission(server.isOp(name), permission);
    }

    @Override
    public void kickPlayer(String message) {
        // Bukkit fires PlayerKickEvent first, but this stub fires none and sends only
        // PlayerQuitEvent through remove.
        if (isOnline()) {
            kickMessage = message;
            server.print("kicked " + name + ": " + message);
            server.remove(this);
        }
    }

    @Override
    public PlayerInventory getInventory() {
        return this;
    }

    @Override
    public ItemStack getItemInHand() {
        return itemInHand;
    }
}
