/*
 * Forge mod entry point that connects game events to MinecraftProtection. The constructor first
 * configures protection with a config subdirectory and a bridge holding the Forge and Minecraft
 * version strings. It then registers listeners: server start and stop open and close protection,
 * login checks the player's address and client language, chat text is inspected, and a reload
 * command is added. ForgeBridge gives the core a platform name, a version string and the mod's
 * logger.
 */
package io.github.bravoto.norussianallowed.forge;

import com.mojang.logging.LogUtils;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.minecraft.MinecraftProtection;

import net.minecraft.SharedConstants;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.versions.forge.ForgeVersion;

import org.slf4j.Logger;

@Mod(NoRussianAllowedForge.MOD_ID)
public final class NoRussianAllowedForge {

    public static final String MOD_ID = "norussianallowed";
    private static final Logger LOGGER = LogUtils.getLogger();

    public NoRussianAllowedForge(FMLJavaModLoadingContext context) {
        // This call must come before any server starts, because MinecraftProtection.start throws
        // IllegalStateException if configure has not run. Doing it in the constructor keeps that
        // order.
        MinecraftProtection.configure(
                FMLPaths.CONFIGDIR.get().resolve("no-russian-allowed"),
                new ForgeBridge(ForgeVersion.getVersion(), SharedConstants.getCurrentVersion().name()));

        ServerStartedEvent.BUS.addListener(event -> MinecraftProtection.start(event.getServer()));
        ServerStoppingEvent.BUS.addListener(event -> MinecraftProtection.stop(event.getServer()));

        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(event -> {
            Player entity = event.getEntity();
            // Only a ServerPlayer has the client information and connection that the locale check
            // needs. Other Player entities are ignored.
            if (entity instanceof ServerPlayer player) {
                // The result is not used here. A block at login takes effect through the
                // disconnect that blockLocale schedules.
                MinecraftProtection.blockLocale(player, player.clientInformation().language());
            }
        });

        // The chat bus is cancellable: the listener returns blockText's result, so a blocked
        // message is cancelled.
        ServerChatEvent.BUS.addListener(
                event -> MinecraftProtection.blockText(event.getPlayer(), ActionType.CHAT, event.getRawText()));

        // Commands are registered whenever Forge fires RegisterCommandsEvent, not just once at mod
        // load.
        RegisterCommandsEvent.BUS.addListener(NoRussianAllowedForge::registerCommands);
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        // Adds /norussianallowed reload, limited to the owner permission level. The handler
        // returns 1 on success and 0 on failure, and it replies with the message from
        // ReloadResult.
        event.getDispatcher().register(Commands.literal("norussianallowed")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .then(Commands.literal("reload").executes(command -> {
                    MinecraftProtection.ReloadResult result = MinecraftProtection.reload();
                    if (result.successful()) {
                        command.getSource().sendSuccess(() -> MinecraftProtection.component(result.message()), false);
                        return 1;
                    }

                    command.getSource().sendFailure(MinecraftProtection.component(result.message()));
                    return 0;
                })));
    }

    private record ForgeBridge(String forgeVersion, String gameVersion) implements PlatformBridge {

        @Override
        public String platformName() {
            return "Forge";
        }

        @Override
        public String platformVersion() {
            // Example: forgeVersion "A" and gameVersion "B" give "A / Minecraft B".
            return this.forgeVersion + " / Minecraft " + this.gameVersion;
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
