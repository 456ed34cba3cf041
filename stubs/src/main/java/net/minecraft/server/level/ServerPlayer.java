/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * A connected player that records the messages it is sent.
 */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final MinecraftServer server;
    private final GameProfile profile;
    private final InetSocketAddress address;
    private final ClientInformation information;
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, GameProfile profile, ClientInformation information,
            InetSocketAddress address) {
        super(profile.id());
        this.server = server;
        this.profile = profile;
        this.information = information;
        this.address = address;
        // The stub builds the connection itself, unlike Minecraft, where the connection is created
        // when the player joins and assigns itself to this field.
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    /**
     * The remote address as the connection shows it, with a slash and the port.
     */
    public String getIpAddress() {
        // Unlike Minecraft, which strips the slash and port and returns only the host.
        return address.toString();
    }

    public ClientInformation clientInformation() {
        return information;
    }

    public List<Component> messages() {
        return messages;
    }

    public void sendSystemMessage(Component message) {
        // Records and prints the message instead of sending it to a client as Minecraft does.
        messages.add(message);
        server.print("to " + profile.name() + ": " + message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(profile.name(), server.permissions(profile.name()), this,
                this::sendSystemMessage);
    }
}
