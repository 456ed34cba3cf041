/*
 * Plugs a language-based protection into a Fabric server. At mod start it gives
 * MinecraftProtection a config directory and a platform bridge, then hooks server start and stop,
 * player joins, chat messages and an owner-only reload command into its static methods. Each
 * joining player's client language goes to blockLocale and each chat message's text to blockText,
 * while the bridge sends the shared code's log output to one SLF4J logger.
 */
package io.github.bravoto.norussianallowed.fabric;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.minecraft.MinecraftProtection;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NoRussianAllowedFabric implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("NoRussianAllowed");

    @Override
    public void onInitialize() {
        FabricLoader loader = FabricLoader.getInstance();
        // All files for the protection live in a "no-russian-allowed" subfolder of the loader's
        // config directory.
        Path dataDirectory = loader.getConfigDir().resolve("no-russian-allowed");
        // If no mod container has the id "fabricloader", the version falls back to "unknown" so
        // platformVersion still has text to report.
        String loaderVersion = loader.getModContainer("fabricloader")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        String gameVersion = SharedConstants.getCurrentVersion().name();
        // The directory and bridge are handed over before any event handler below is registered,
        // so every handler works against a configured MinecraftProtection.
        MinecraftProtection.configure(dataDirectory, new FabricBridge(loaderVersion, gameVersion));

        ServerLifecycleEvents.SERVER_STARTED.register(MinecraftProtection::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(MinecraftProtection::stop);

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            // The language is the one the client reported in its client information; whatever
            // blockLocale returns is ignored here.
            MinecraftProtection.blockLocale(player, player.clientInformation().language());
        });

        // This callback lets a message through only when it returns true, so the blockText result
        // is negated: blocked text is dropped.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, boundChatType) ->
                !MinecraftProtection.blockText(sender, ActionType.CHAT, message.signedContent()));

        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) ->
                dispatcher.register(Commands.literal("norussianallowed")
                        .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                        .then(Commands.literal("reload")
                                .executes(command -> {
                                    MinecraftProtection.ReloadResult result = MinecraftProtection.reload();
                                    // Both branches echo the reload message to the sender; the
                                    // command returns 1 on success and 0 on failure.
                                    if (result.successful()) {
                                        command.getSource().sendSuccess(() -> MinecraftProtection.component(result.message()), false);
                                        return 1;
                                    }

                                    command.getSource().sendFailure(MinecraftProtection.component(result.message()));
                                    return 0;
                                }))));
    }

    /**
     * With loaderVersion "unknown", platformVersion yields "unknown / Minecraft " followed by the
     * game version name.
     */
    private record FabricBridge(String loaderVersion, String gameVersion) implements PlatformBridge {
        @Override
        public String platformName() {
            return "Fabric";
        }

        @Override
        public String platformVersion() {
            return loaderVersion + " / Minecraft " + gameVersion;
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
