/* Part of the stand-in hosts, not of any real API: starts Forge mods on the stand-in server. */
package standin.forge;

import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import standin.minecraft.MinecraftHost;
import standin.minecraft.ModScanner;

/**
 * Does the loader's part: constructs the @Mod classes that META-INF/mods.toml names, registers
 * commands and starts the server; logins and chat go through Forge's buses.
 */
public final class ForgeHost extends MinecraftHost {
    private ForgeHost(MinecraftServer server) {
        super(server);
    }

    public static void main(String[] arguments) throws Exception {
        logToStandardOutput();
        serve(start(runFolder("forge"), System.out));
    }

    public static ForgeHost start(Path gameDir, PrintStream out) throws Exception {
        FMLPaths.setUp(gameDir);
        ModScanner.construct("META-INF/mods.toml", (type, modIds) -> type.isAnnotationPresent(Mod.class)
                && modIds.contains(type.getAnnotation(Mod.class).value()), new FMLJavaModLoadingContext());
        MinecraftServer server = new MinecraftServer(out);
        // The event carries only the dispatcher, while Forge's own RegisterCommandsEvent also
        // gives listeners the command selection and build context.
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        return new ForgeHost(server);
    }

    @Override
    public void stop() {
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
        server.stop();
    }

    @Override
    protected void loggedIn(ServerPlayer player) {
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    protected boolean chatAllowed(ServerPlayer player, String text) {
        return !ServerChatEvent.BUS.post(new ServerChatEvent(player, text));
    }
}
