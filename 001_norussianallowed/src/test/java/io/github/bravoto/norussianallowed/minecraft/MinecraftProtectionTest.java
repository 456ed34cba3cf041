/*
 * Exercises MinecraftProtection directly on a bare MinecraftServer whose output is discarded, with
 * no loader involved. Each test gets a fresh server and data directory. configure points the
 * protection at that directory with a RecordingBridge, start attaches it, and stop detaches it
 * after the test. Players are built by hand with a chosen address and added to the player list.
 * blockText and blockLocale return whether the input was blocked, but messages and disconnects are
 * only checked after server.tick().
 */
package io.github.bravoto.norussianallowed.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.RecordingBridge;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftProtectionTest {
    @TempDir
    Path data;

    private MinecraftServer server;

    @BeforeEach
    void start() {
        server = new MinecraftServer(new PrintStream(OutputStream.nullOutputStream()));
        // configure runs before start so the protection works from this test's directory rather
        // than from the previous test's.
        MinecraftProtection.configure(data, new RecordingBridge());
        MinecraftProtection.start(server);
    }

    @AfterEach
    void stop() {
        MinecraftProtection.stop(server);
    }

    @Test
    void blockedRenameIsDebouncedWithoutSecondMessage() {
        ServerPlayer player = player("Olena", "127.0.0.1");
        // The repeated identical rename is still refused, but the second refusal sends no extra
        // message; a harmless name returns false.
        assertTrue(MinecraftProtection.blockText(player, ActionType.ITEM_RENAME, "привет"));
        assertTrue(MinecraftProtection.blockText(player, ActionType.ITEM_RENAME, "привет"));
        assertFalse(MinecraftProtection.blockText(player, ActionType.ITEM_RENAME, "Меч"));
        server.tick();
        // One message in total, although two inputs were blocked.
        assertEquals(1, player.messages().size());
    }

    @Test
    void remoteAddressIsParsedWithPortAndBrackets() throws Exception {
        ServerPlayer ipv4 = player("Dmytro", "2.16.20.1");
        ServerPlayer ipv6 = player("Petro", "2001:470:1814::1");
        ServerPlayer local = player("Olena", "::1");
        // The IPv6 player's address text begins with a slash and an opening bracket, so
        // blockLocale must strip those, and the port, before it can judge the address.
        assertTrue(ipv6.getIpAddress().startsWith("/["), ipv6.getIpAddress());
        // Both remote addresses are blocked even with an English locale, while loopback with a
        // Ukrainian locale passes.
        assertTrue(MinecraftProtection.blockLocale(ipv4, "en_us"));
        assertTrue(MinecraftProtection.blockLocale(ipv6, "en_us"));
        assertFalse(MinecraftProtection.blockLocale(local, "uk_ua"));
        server.tick();
        assertTrue(ipv4.connection.disconnectReason().getString().contains("IP-адресу"));
        assertTrue(ipv6.connection.disconnectReason().getString().contains("IP-адресу"));
        assertNull(local.connection.disconnectReason());
    }

    @Test
    void everyMixinActionIsBlockedThroughBlockText() {
        ServerPlayer player = player("Olena", "127.0.0.1");
        // Each of the five actions gets one blocked and one allowed input through the same
        // blockText path, so five messages are expected after the tick.
        for (ActionType action : new ActionType[] {ActionType.COMMAND, ActionType.SIGN, ActionType.BOOK,
                ActionType.ITEM_RENAME, ActionType.ENTITY_NAME}) {
            assertTrue(MinecraftProtection.blockText(player, action, "Русский " + action), action.name());
            assertFalse(MinecraftProtection.blockText(player, action, "Український " + action), action.name());
        }
        server.tick();
        assertEquals(5, player.messages().size());
    }

    @Test
    void colourCodesBecomeFormatting() {
        // Known codes become formatting, and &r ends it so the word plain carries none; the
        // unknown &z stays as literal text, and getString drops all formatting.
        assertEquals("§cRed §c§lBold plain &zX", MinecraftTextComponent.parse("&cRed &lBold&r plain &zX").toString());
        assertEquals("Red Bold plain &zX", MinecraftTextComponent.parse("&cRed &lBold&r plain &zX").getString());
        // A trailing ampersand with no code after it is kept as text.
        assertEquals("§eA &", MinecraftTextComponent.parse("&eA &").toString());
    }

    private ServerPlayer player(String name, String address) {
        try {
            // Every player gets a random UUID, a Ukrainian client locale and port 25565; only the
            // name and address vary between calls.
            ServerPlayer player = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), name),
                    new ClientInformation("uk_ua"), new InetSocketAddress(InetAddress.getByName(address), 25565));
            server.getPlayerList().getPlayers().add(player);
            return player;
        } catch (java.net.UnknownHostException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
