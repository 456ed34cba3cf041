/*
 * Connects the shared MinecraftProtection logic to NeoForge's event bus for Minecraft 1.20.4. The
 * constructor calls configure with a config folder and a platform bridge, then registers the
 * listeners, so configuration is in place before any server event can reach start. Server start
 * and stop go to start and stop. On login, the player's client language goes to blockLocale, and
 * chat text goes to blockText. An operator command calls reload and reports its result message.
 */
package io.github.bravoto.norussianallowed.neoforge.v1_20_4;

import com.mojang.logging.LogUtils;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.minecraft.v1_20_2_to_1_20_4.MinecraftProtection;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.internal.versions.neoforge.NeoForgeVersion;

import org.slf4j.Logger;

@Mod(NoRussianAllowedNeoForge.MOD_ID)
public final class NoRussianAllowedNeoForge {
    public static final String MOD_ID = "norussianallowed";
    private static final Logger LOGGER = LogUtils.getLogger();

    public NoRussianAllowedNeoForge() {
        // The config path is a "no-russian-allowed" subfolder of NeoForge's config directory, and
        // the bridge carries the running NeoForge version for platformVersion.
        MinecraftProtection.configure(
                FMLPaths.CONFIGDIR.get().resolve("no-russian-allowed"),
                new NeoForgeBridge(NeoForgeVersion.getVersion()));
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::onServerStarted);
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::onServerStopping);
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::onServerChat);
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::registerCommands);
    }

    private static void onServerStarted(final ServerStartedEvent event) {
        MinecraftProtection.start(event.getServer());
    }

    private static void onServerStopping(final ServerStoppingEvent event) {
        MinecraftProtection.stop(event.getServer());
    }

    private static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        // The login event's entity is typed more broadly than ServerPlayer, and only a
        // ServerPlayer has clientInformation, so any other player instance is skipped.
        if (event.getEntity() instanceof ServerPlayer player) {
            MinecraftProtection.blockLocale(player, player.clientInformation().language());
        }
    }

    private static void onServerChat(final ServerChatEvent event) {
        // The raw text is what the player typed, before any chat decoration; cancelling the event
        // stops the message from being broadcast.
        if (MinecraftProtection.blockText(event.getPlayer(), ActionType.CHAT, event.getRawText())) {
            event.setCanceled(true);
        }
    }

    // Registers "/norussianallowed reload", restricted to permission level 4.
    private static void registerCommands(final RegisterCommandsEvent event) {
        // Because requires sits on the root literal, players below level 4 cannot see or run any
        // subcommand.
        event.getDispatcher().register(Commands.literal("norussianallowed")
                .requires(source -> source.hasPermission(4))
                .then(Commands.literal("reload").executes(context -> {
                    MinecraftProtection.ReloadResult result = MinecraftProtection.reload();
                    if (result.successful()) {
                        // Passing false sends the success message only to the caller and does not
                        // echo it to other operators.
                        context.getSource().sendSuccess(() -> MinecraftProtection.component(result.message()), false);
                        // The command's result count is 1 on success and 0 on failure, which is
                        // visible to callers such as command blocks.
                        return 1;
                    }
                    context.getSource().sendFailure(MinecraftProtection.component(result.message()));
                    return 0;
                })));
    }

    /**
     * Adapts the platform-neutral PlatformBridge: it supplies a fixed name and version text and
     * sends all log calls to this class's SLF4J logger.
     */
    private record NeoForgeBridge(String neoForgeVersion) implements PlatformBridge {
        @Override
        public String platformName() {
            return "NeoForge";
        }

        @Override
        public String platformVersion() {
            // Only the NeoForge part is read at runtime; the Minecraft version is a fixed suffix
            // matching this module.
            return neoForgeVersion + " / Minecraft 1.20.4";
        }

        @Override
        public void logInfo(final String message) {
            LOGGER.info(message);
        }

        @Override
        public void logWarning(final String message) {
            LOGGER.warn(message);
        }

        @Override
        public void logWarning(final String message, final Throwable throwable) {
            LOGGER.warn(message, throwable);
        }
    }
}
