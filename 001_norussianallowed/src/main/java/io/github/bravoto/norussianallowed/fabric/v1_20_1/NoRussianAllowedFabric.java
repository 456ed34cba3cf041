/*
 * Wires the shared protection code into a Fabric server. At mod initialization it builds a config
 * directory path and the loader and game version strings, passes them to
 * MinecraftProtection.configure, and then registers lifecycle, chat and command callbacks. Server
 * start and stop call MinecraftProtection.start and stop. Each chat message goes through blockText
 * and is cancelled when that returns true, and a reload subcommand reports the result of
 * MinecraftProtection.reload. configure runs here, before any server-start callback can fire,
 * which start requires.
 */
package io.github.bravoto.norussianallowed.fabric.v1_20_1;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.minecraft.v1_20_1.MinecraftProtection;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2170;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NoRussianAllowedFabric implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("NoRussianAllowed");

    @Override
    public void onInitialize() {
        FabricLoader loader = FabricLoader.getInstance();
        Path dataDirectory = loader.getConfigDir().resolve("no-russian-allowed");
        // A missing mod container falls back to "unknown", so platformVersion always has both
        // parts, e.g. "unknown / Minecraft unknown".
        String loaderVersion = loader.getModContainer("fabricloader")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        String minecraftVersion = loader.getModContainer("minecraft")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        MinecraftProtection.configure(dataDirectory, new FabricBridge(loaderVersion, minecraftVersion));

        ServerLifecycleEvents.SERVER_STARTED.register(MinecraftProtection::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(MinecraftProtection::stop);
        // Fabric's ALLOW_CHAT_MESSAGE cancels the message when the callback returns false, so the
        // blockText result is negated: a blocked message yields false.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
            !MinecraftProtection.blockText(sender, ActionType.CHAT, message.method_44862()));
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.method_9247("norussianallowed")
                .requires(source -> source.method_9259(4))
                .then(class_2170.method_9247("reload").executes(context -> {
                    MinecraftProtection.ReloadResult result = MinecraftProtection.reload();
                    // The handler returns 1 on success and 0 on failure, and it sends the failure
                    // text through method_9213 rather than method_9226.
                    if (result.successful()) {
                        context.getSource().method_9226(() -> MinecraftProtection.component(result.message()), false);
                        return 1;
                    }
                    context.getSource().method_9213(MinecraftProtection.component(result.message()));
                    return 0;
                }))));
    }

    /**
     * Reports the platform as Fabric with both version strings and forwards the shared code's
     * logging to this mod's SLF4J logger.
     */
    private record FabricBridge(String loaderVersion, String minecraftVersion) implements PlatformBridge {
        @Override
        public String platformName() {
            return "Fabric";
        }

        @Override
        public String platformVersion() {
            return loaderVersion + " / Minecraft " + minecraftVersion;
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
