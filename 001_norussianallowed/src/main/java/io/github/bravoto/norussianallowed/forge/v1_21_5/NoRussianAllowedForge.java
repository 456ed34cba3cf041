/*
 * Connects a Forge server mod to the shared MinecraftProtection layer. The constructor gives that
 * layer a config folder and a platform bridge, then subscribes static handlers to the Forge event
 * bus. Server start and stop pass the server through, login passes a server player's client
 * language to blockLocale, and chat passes the raw text to blockText, cancelling the message when
 * it returns true. A permission-level-4 command triggers reload and reports its message to the
 * sender.
 */
package io.github.bravoto.norussianallowed.forge.v1_21_5;

import com.mojang.logging.LogUtils;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.minecraft.v1_20_5_to_1_21_1.MinecraftProtection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.versions.forge.ForgeVersion;

import org.slf4j.Logger;

@Mod("norussianallowed")
public final class NoRussianAllowedForge {
    public static final String MOD_ID = "norussianallowed";

    /**
     * Shared with the ForgeBridge record, which routes every log call through this logger.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    public NoRussianAllowedForge() {
        // Runs before any listener is registered, so the protection layer already has its config
        // path and bridge when the first server event arrives.
        MinecraftProtection.configure(
                FMLPaths.CONFIGDIR.get().resolve("no-russian-allowed"), new ForgeBridge(ForgeVersion.getVersion()));

        // addListener picks the event type from each method reference's parameter, so each handler
        // receives only its own event class.
        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::onServerChat);
        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::registerCommands);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        MinecraftProtection.start(event.getServer());
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        MinecraftProtection.stop(event.getServer());
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The login event exposes a general Player; only a ServerPlayer carries clientInformation,
        // so other entity types are skipped.
        if (event.getEntity() instanceof ServerPlayer player) {
            MinecraftProtection.blockLocale(player, player.clientInformation().language());
        }
    }

    private static void onServerChat(ServerChatEvent event) {
        // The check sees the raw typed text; cancelling the event keeps the message from being
        // sent on.
        if (MinecraftProtection.blockText(event.getPlayer(), ActionType.CHAT, event.getRawText())) {
            event.setCanceled(true);
        }
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        // Sources below permission level 4 fail requires, so the command is hidden from them.
        event.getDispatcher().register(Commands.literal("norussianallowed")
                .requires(source -> source.hasPermission(4))
                .then(Commands.literal("reload").executes(context -> {
                    // Brigadier treats 1 as success and 0 as failure; sendSuccess with false does
                    // not echo the message to other operators.
                    var result = MinecraftProtection.reload();
                    if (result.successful()) {
                        CommandSourceStack source = context.getSource();
                        source.sendSuccess(() -> MinecraftProtection.component(result.message()), false);
                        return 1;
                    }
                    ((CommandSourceStack) context.getSource())
                            .sendFailure(MinecraftProtection.component(result.message()));
                    return 0;
                })));
    }

    /**
     * The version string is captured once in the constructor, and the two logWarning overloads
     * differ only in passing the throwable.
     */
    private record ForgeBridge(String forgeVersion) implements PlatformBridge {
        @Override
        public String platformName() {
            return "Forge";
        }

        @Override
        public String platformVersion() {
            return forgeVersion;
        }

        @Override
        public void logInfo(String message) {
            LOGGER.info(message);
        }

        @Override
        public void logWarning(String message) {
            LOGGER.warn(message);
        }

        @Override
        public void logWarning(String message, Throwable throwable) {
            LOGGER.warn(message, throwable);
        }
    }
}
