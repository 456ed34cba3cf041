/* Part of the stand-in hosts, not of any real API: starts NeoForge mods on the stand-in server. */
package standin.neoforge;

import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;

import standin.minecraft.MinecraftHost;
import standin.minecraft.ModScanner;

/**
 * Does the loader's part: constructs the @Mod classes that META-INF/neoforge.mods.toml names,
 * gathers permission nodes, registers commands and starts the server; logins and chat go through
 * NeoForge's event bus.
 */
public final class NeoForgeHost extends MinecraftHost {
    private NeoForgeHost(MinecraftServer server) {
        super(server);
    }

    public static void main(String[] arguments) throws Exception {
        logToStandardOutput();
        serve(start(runFolder("neoforge"), System.out));
    }

    public static NeoForgeHost start(Path gameDir, PrintStream out) throws Exception {
        FMLPaths.setUp(gameDir);
        ModScanner.construct("META-INF/neoforge.mods.toml", (type, modIds) -> type.isAnnotationPresent(Mod.class)
                && modIds.contains(type.getAnnotation(Mod.class).value()), NeoForge.EVENT_BUS);
        MinecraftServer server = new MinecraftServer(out);
        PermissionAPI.initialize();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new NeoForgeHost(server);
    }

    @Override
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stop();
    }

    @Override
    protected void loggedIn(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    protected boolean chatAllowed(ServerPlayer player, String text) {
        return !NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text)).isCanceled();
    }
}
