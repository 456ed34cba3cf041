/*
 * Connects a Fabric server mod to a shared protection core. At mod start it resolves a data
 * directory and builds a platform bridge, then passes both to MinecraftProtection.configure before
 * any event handler is registered. Server start and stop events drive the core's lifecycle, and
 * each player join triggers a locale check. Chat messages are cancelled when blockText returns
 * true. A permission-gated command reloads the core and reports the result.
 */
package io.github.bravoto.norussianallowed.fabric.v1_21_11;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.minecraft.v1_21_11.MinecraftProtection;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_155;
import net.minecraft.class_2170;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NoRussianAllowedFabric implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("NoRussianAllowed");

    @Override
    public void onInitialize() {
        FabricLoader loader = FabricLoader.getInstance();
        // The path is only resolved here, under the loader's config folder. Nothing in this method
        // creates it.
        Path dataDirectory = loader.getConfigDir().resolve("no-russian-allowed");
        // If the loader's own mod container is not found, the version falls back to "unknown", so
        // platformVersion would start "unknown / Minecraft ".
        String loaderVersion = loader.getModContainer("fabricloader")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        String gameVersion = class_155.method_16673().comp_4025();
        // Configuration happens before handlers are registered, so every callback below runs
        // against a configured core.
        MinecraftProtection.configure(dataDirectory, new FabricBridge(loaderVersion, gameVersion));

        ServerLifecycleEvents.SERVER_STARTED.register(MinecraftProtection::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(MinecraftProtection::stop);

        // Check the client's configured language when a player joins
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                MinecraftProtection.blockLocale(handler.field_14140, handler.field_14140.method_53823().comp_1951()));
        // Chat listeners on this event return false to cancel a message, so negating blockText
        // makes a blocked message stop here.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, player, parameters) ->
                !MinecraftProtection.blockText(player, ActionType.CHAT, message.method_44862()));

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247("norussianallowed")
                        .requires(class_2170.method_71774(class_2170.field_31841))
                        .then(class_2170.method_9247("reload")
                                .executes(context -> {
                                    MinecraftProtection.ReloadResult result = MinecraftProtection.reload();
                                    // Brigadier treats the returned int as the command result: 1
                                    // on success, and 0 with the message sent as a failure.
                                    if (result.successful()) {
                                        context.getSource().method_9226(() -> MinecraftProtection.component(result.message()), false);
                                        return 1;
                                    }
                                    context.getSource().method_9213(MinecraftProtection.component(result.message()));
                                    return 0;
                                }))));
    }

    /**
     * The bridge holds the version strings captured at initialization and routes all core logging
     * to the shared logger.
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
