/*
 * Connects a Forge mod to the shared MinecraftProtection logic. The constructor first calls
 * configure with a folder under Forge's config directory and a bridge that describes the platform.
 * It then registers static listeners on the Forge event bus. Server start and stop pass the server
 * to start and stop, and a player login passes the player and a value read from that player to
 * blockLocale. Chat is cancelled when blockText returns true, and command registration adds a
 * reload subcommand.
 */
package io.github.bravoto.norussianallowed.forge.v1_20_2_to_1_20_4;

import com.mojang.logging.LogUtils;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.minecraft.v1_20_2_to_1_20_4.MinecraftProtection;

import net.minecraft.SharedConstants;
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

@Mod(NoRussianAllowedForge.MOD_ID)
public final class NoRussianAllowedForge
{
    public static final String MOD_ID = "norussianallowed";
    private static final Logger LOGGER = LogUtils.getLogger();

    public NoRussianAllowedForge()
    {
        // configure runs before any listener is added, so every handler below sees a protection
        // layer that already has its directory and bridge.
        MinecraftProtection.configure(
            FMLPaths.CONFIGDIR.get().resolve("no-russian-allowed"),
            new ForgeBridge(
                ForgeVersion.getVersion(),
                SharedConstants.m_183709_().m_132493_()
            )
        );

        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::onServerChat);
        MinecraftForge.EVENT_BUS.addListener(NoRussianAllowedForge::registerCommands);
    }

    private static void onServerStarted(ServerStartedEvent event)
    {
        MinecraftProtection.start(event.getServer());
    }

    private static void onServerStopping(ServerStoppingEvent event)
    {
        MinecraftProtection.stop(event.getServer());
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event)
    {
        // Only ServerPlayer entities are passed on; any other entity in a login event is ignored.
        if(event.getEntity() instanceof ServerPlayer player)
        {
            MinecraftProtection.blockLocale(player, player.m_294559_().f_290932_());
        }
    }

    private static void onServerChat(ServerChatEvent event)
    {
        // The raw chat text is checked as ActionType.CHAT; a true result cancels the event so
        // Forge drops the message.
        if(MinecraftProtection.blockText(event.getPlayer(), ActionType.CHAT, event.getRawText()))
        {
            event.setCanceled(true);
        }
    }

    private static void registerCommands(RegisterCommandsEvent event)
    {
        // Builds one root literal named after MOD_ID, gated by the requires predicate on the
        // command source, with "reload" as its only child.
        event.getDispatcher().register(
            Commands.m_82127_(MOD_ID)
                .requires(source -> source.m_6761_(4))
                .then(Commands.m_82127_("reload").executes(command ->
                {
                    MinecraftProtection.ReloadResult result = MinecraftProtection.reload();
                    // On success result.message() goes back as feedback and the command returns 1;
                    // on failure the same message is sent as an error and it returns 0, so the
                    // result count shows whether reload worked.
                    if(result.successful())
                    {
                        ((CommandSourceStack) command.getSource()).m_288197_(
                            () -> MinecraftProtection.component(result.message()),
                            false
                        );
                        return 1;
                    }

                    ((CommandSourceStack) command.getSource()).m_81352_(MinecraftProtection.component(result.message()));
                    return 0;
                }))
        );
    }

    /**
     * Record adapter that gives the core its platform name and version and sends its log calls to
     * this class's SLF4J logger.
     */
    private record ForgeBridge(String forgeVersion, String gameVersion) implements PlatformBridge
    {
        @Override
        public String platformName()
        {
            return "Forge";
        }

        @Override
        public String platformVersion()
        {
            // Joins both versions, so forgeVersion "A" and gameVersion "B" give "A / Minecraft B".
            return forgeVersion + " / Minecraft " + gameVersion;
        }

        @Override
        public void logInfo(String message)
        {
            LOGGER.info(message);
        }

        @Override
        public void logWarning(String message)
        {
            LOGGER.warn(message);
        }

        @Override
        public void logWarning(String message, Throwable throwable)
        {
            // Passes the throwable through so the logger records its stack trace with the warning.
            LOGGER.warn(message, throwable);
        }
    }
}
