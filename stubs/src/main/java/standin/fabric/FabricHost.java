/* Part of the stand-in hosts, not of any real API: starts Fabric mods on the stand-in server. */
package standin.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.minecraft.MinecraftHost;

/**
 * Does the loader's part: reads each fabric.mod.json on the class path, runs its main entry
 * points, registers commands and starts the server; joins and chat go through Fabric's events.
 */
public final class FabricHost extends MinecraftHost {
    private FabricHost(MinecraftServer server) {
        super(server);
    }

    public static void main(String[] arguments) throws Exception {
        logToStandardOutput();
        serve(start(runFolder("fabric"), System.out));
    }

    public static FabricHost start(Path gameDir, PrintStream out) throws Exception {
        FabricLoader.setUp(gameDir, Map.of("fabricloader", "0.17.0-standin"));
        ClassLoader loader = FabricHost.class.getClassLoader();
        for (URL descriptor : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has("main")) {
                // Only main entry points run, each taken as a plain class name; Fabric Loader on a
                // dedicated server also runs the server entry points, and accepts entries given as
                // objects with an adapter and value, or as Class::member references.
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                    Class.forName(entrypoint.getAsString(), true, loader).asSubclass(ModInitializer.class)
                            .getDeclaredConstructor().newInstance().onInitialize();
                }
            }
        }
        MinecraftServer server = new MinecraftServer(out);
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                new CommandBuildContext() { }, Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return new FabricHost(server);
    }

    @Override
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.stop();
    }

    @Override
    protected void loggedIn(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() { }, server);
    }

    @Override
    protected boolean chatAllowed(ServerPlayer player, String text) {
        return ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(
                new PlayerChatMessage(text), player, new ChatType.Bound("chat"));
    }
}
