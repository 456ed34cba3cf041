/* Part of the stand-in hosts, not of any real API: a Minecraft server driven by action lines. */
package standin.minecraft;

import com.mojang.authlib.GameProfile;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;

import standin.HostScript;

/**
 * Takes the actions that reach a mod through its loader's events; the others reach it through
 * mixins, which need a mixin runtime that the stand-in lacks.
 */
public abstract class MinecraftHost implements HostScript.Actions {
    protected final MinecraftServer server;

    protected MinecraftHost(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Sends slf4j-simple's lines to standard output, one line each, before any logger exists.
     */
    protected static void logToStandardOutput() {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
    }

    /**
     * The folder a host keeps its server's files in: run/NAME in the working directory.
     */
    protected static Path runFolder(String name) {
        return Path.of("run", name);
    }

    /**
     * Takes the action lines until end of input, lets the server run a second longer, then stops it.
     */
    protected static void serve(MinecraftHost host) throws java.io.IOException {
        HostScript.run(host, System.out);
        HostScript.tickAndWait(host, 20);
        host.stop();
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * Fires the loader's stopping event and stops the server.
     */
    public abstract void stop();

    /**
     * Fires the loader's event for a player who has just logged in.
     */
    protected abstract void loggedIn(ServerPlayer player);

    /**
     * Fires the loader's chat event; false when a listener refused or cancelled the message.
     */
    protected abstract boolean chatAllowed(ServerPlayer player, String text);

    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    @Override
    public void join(String name, String locale, String address) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InetAddress remote;
        try {
            remote = InetAddress.getByName(address);
        } catch (UnknownHostException exception) {
            throw new IllegalArgumentException("not an address: " + address, exception);
        }
        ServerPlayer player = new ServerPlayer(server, new GameProfile(id, name), new ClientInformation(locale),
                new InetSocketAddress(remote, 25565));
        server.getPlayerList().getPlayers().add(player);
        server.print("joined " + name);
        loggedIn(player);
    }

    @Override
    public void chat(String name, String text) {
        if (chatAllowed(player(name), text)) {
            server.print("chat <" + name + "> " + text);
        }
    }

    @Override
    public void op(String name) {
        server.op(name);
        server.print("op " + name);
    }

    @Override
    public void quit(String name) {
        server.getPlayerList().getPlayers().remove(player(name));
        server.print("left " + name);
    }

    @Override
    public void console(String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    @Override
    public void tick() {
        server.tick();
    }

    @Override
    public void locale(String name, String locale) {
        throughMixin("locale");
    }

    @Override
    public void command(String name, String text) {
        throughMixin("command");
    }

    @Override
    public void sign(String name, List<String> lines) {
        throughMixin("sign");
    }

    @Override
    public void book(String name, String title, List<String> pages) {
        throughMixin("book");
    }

    @Override
    public void rename(String name, String text) {
        throughMixin("rename");
    }

    @Override
    public void nametag(String name, String text) {
        throughMixin("nametag");
    }

    private void throughMixin(String action) {
        server.print("not taken: '" + action + "' reaches the mod through a mixin, which needs a mixin runtime");
    }
}
