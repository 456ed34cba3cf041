/*
 * Connects the shared protection code to the Fabric lifecycle. On initialisation it builds a data
 * directory under the loader's config directory and a bridge that carries the loader and game
 * version strings, and passes both to MinecraftProtection.configure. It then ties start and stop
 * to the server start and stop events and registers a "norussianallowed reload" command. configure
 * must run before the server-started event, because start throws when it has not been configured.
 */
package io.github.bravoto.norussianallowed.fabric.v1_16_5;

import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.minecraft.v1_16_5.MinecraftProtection;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v1.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2170;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NoRussianAllowedFabric implements ModInitializer {
    /**
     * Level passed to the source's method_9259 check in the command's requires clause; sources
     * that fail it cannot run the command.
     */
    private static final int OWNER_PERMISSION_LEVEL = 4;
    private static final Logger LOGGER = LogManager.getLogger("NoRussianAllowed");

    @Override
    public void onInitialize() {
        FabricLoader loader = FabricLoader.getInstance();
        Path dataDirectory = loader.getConfigDir().resolve("no-russian-allowed");
        // A missing mod container falls back to "unknown", so the bridge always gets a version
        // string rather than an empty Optional.
        String loaderVersion = loader.getModContainer("fabricloader")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        String gameVersion = loader.getModContainer("minecraft")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        MinecraftProtection.configure(dataDirectory, new FabricBridge(loaderVersion, gameVersion));

        // Both handlers receive the server instance; stop ignores any server other than the one
        // start recorded.
        ServerLifecycleEvents.SERVER_STARTED.register(MinecraftProtection::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(MinecraftProtection::stop);
        CommandRegistrationCallback.EVENT.register((dispatcher, dedicated) -> dispatcher.register(
            class_2170.method_9247("norussianallowed")
                .requires(source -> source.method_9259(OWNER_PERMISSION_LEVEL))
                .then(class_2170.method_9247("reload").executes(command -> {
                    MinecraftProtection.ReloadResult result = MinecraftProtection.reload();
                    // The command returns 1 when the reload is accepted and 0 when it is rejected,
                    // and each outcome sends its message through a different source method.
                    if (result.successful()) {
                        command.getSource().method_9226(MinecraftProtection.component(result.message()), false);
                        return 1;
                    }
                    command.getSource().method_9213(MinecraftProtection.component(result.message()));
                    return 0;
                }))
        ));
    }

    /**
     * Reports the platform to the shared code and sends its logging to this file's log4j logger;
     * with both lookups missing, platformVersion yields "unknown / Minecraft unknown".
     */
    private static final class FabricBridge implements PlatformBridge {
        private final String loaderVersion;
        private final String gameVersion;

        FabricBridge(String loaderVersion, String gameVersion) {
            this.loaderVersion = loaderVersion;
            this.gameVersion = gameVersion;
        }

        @Override
        public String platformName() {
            return "Fabric";
        }

        @Override
        public String platformVersion() {
            return this.loaderVersion + " / Minecraft " + this.gameVersion;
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
