/*
 * Connects the mod to NeoForge. The constructor gives MinecraftProtection a config directory and a
 * platform bridge, then registers listeners that pass server start and stop, each player's login
 * language and chat text on to it. A chat message is cancelled when MinecraftProtection.blockText
 * returns true; the result of the login check is not used here. A "reload" subcommand calls
 * MinecraftProtection.reload and reports its message. That command is gated by a boolean
 * permission node, which must be added through the permission gather event before PermissionAPI
 * can resolve it.
 */
package io.github.bravoto.norussianallowed.neoforge;

import com.mojang.logging.LogUtils;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.minecraft.MinecraftProtection;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeVersion;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

import org.slf4j.Logger;

@Mod(NoRussianAllowedNeoForge.MOD_ID)
public final class NoRussianAllowedNeoForge {
    public static final String MOD_ID = "norussianallowed";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Built once at class load, so the same node instance is registered in registerPermissionNodes
     * and queried in canReload.
     */
    private static final PermissionNode<Boolean> RELOAD_PERMISSION = createReloadPermission();

    public NoRussianAllowedNeoForge() {
        // Configuration runs in the constructor, before any listener is added, so
        // MinecraftProtection is set up before the server started event reaches start.
        MinecraftProtection.configure(
                FMLPaths.CONFIGDIR.get().resolve("no-russian-allowed"),
                new NeoForgeBridge(
                        NeoForgeVersion.getVersion(),
                        SharedConstants.getCurrentVersion().name()));

        // Each listener is a static method reference on the game event bus that only unpacks its
        // event and delegates.
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::registerPermissionNodes);
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::onServerStarted);
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::onServerStopping);
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::onServerChat);
        NeoForge.EVENT_BUS.addListener(NoRussianAllowedNeoForge::registerCommands);
    }

    private static PermissionNode<Boolean> createReloadPermission() {
        // The lambda is the default resolver used when no permission handler overrides the node: a
        // null player is denied, and any other player needs the owner command level.
        final PermissionNode<Boolean> permission = new PermissionNode<>(
                MOD_ID,
                "command.reload",
                PermissionTypes.BOOLEAN,
                (player, playerId, context) -> player != null
                        && Commands.LEVEL_OWNERS.check(player.createCommandSourceStack().permissions()));
        // Gives permission handlers a display name and description for the node.
        permission.setInformation(
                Component.literal("Reload NoRussianAllowed"),
                Component.literal("Allows reloading the private NoRussianAllowed configuration."));
        return permission;
    }

    private static void registerPermissionNodes(final PermissionGatherEvent.Nodes event) {
        event.addNodes(RELOAD_PERMISSION);
    }

    private static void onServerStarted(final ServerStartedEvent event) {
        MinecraftProtection.start(event.getServer());
    }

    private static void onServerStopping(final ServerStoppingEvent event) {
        MinecraftProtection.stop(event.getServer());
    }

    private static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match skips login events whose entity is not a ServerPlayer; the language is
        // taken from the client information the player sent.
        if (event.getEntity() instanceof final ServerPlayer player) {
            MinecraftProtection.blockLocale(player, player.clientInformation().language());
        }
    }

    private static void onServerChat(final ServerChatEvent event) {
        // Only a true result cancels the event; false leaves the chat message untouched.
        if (MinecraftProtection.blockText(event.getPlayer(), ActionType.CHAT, event.getRawText())) {
            event.setCanceled(true);
        }
    }

    private static void registerCommands(final RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal(MOD_ID)
                        .requires(NoRussianAllowedNeoForge::canReload)
                        .then(Commands.literal("reload").executes(command -> {
                            // Success and failure both carry a message, which is turned into a
                            // chat component and sent to whoever ran the command.
                            final MinecraftProtection.ReloadResult result = MinecraftProtection.reload();
                            if (result.successful()) {
                                command.getSource().sendSuccess(() -> MinecraftProtection.component(result.message()), false);
                                // Brigadier takes the returned int as the command result: 1 on
                                // success, 0 after the failure message.
                                return 1;
                            }

                            command.getSource().sendFailure(MinecraftProtection.component(result.message()));
                            return 0;
                        })));
    }

    private static boolean canReload(final CommandSourceStack source) {
        final ServerPlayer player = source.getPlayer();
        if (player == null) {
            // Non-player sources such as the console fall back to the owner permission level
            return Commands.LEVEL_OWNERS.check(source.permissions());
        }

        // Players go through PermissionAPI so a permission handler can decide; with none
        // installed, the default resolver from createReloadPermission applies.
        return PermissionAPI.getPermission(player, RELOAD_PERMISSION);
    }

    /**
     * Adapts the NeoForge environment to PlatformBridge, holding both version strings read once in
     * the constructor.
     */
    private record NeoForgeBridge(
            String neoForgeVersion,
            String gameVersion) implements PlatformBridge {
        @Override
        public String platformName() {
            return "NeoForge";
        }

        @Override
        public String platformVersion() {
            // Joins both versions; for example neoForgeVersion "a" and gameVersion "b" give "a /
            // Minecraft b".
            return this.neoForgeVersion + " / Minecraft " + this.gameVersion;
        }

        @Override
        public void logInfo(final String message) {
            // All three logging methods write through the class's SLF4J logger obtained from
            // LogUtils.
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
