/*
 * Runs the shared loader checks against a host backed by Fabric and adds two more cases. In the
 * first, a join from an address the protection treats as Russian ends in a disconnect. In the
 * second, stopped protection refuses chat until it is started again.
 */
package io.github.bravoto.norussianallowed.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bravoto.norussianallowed.minecraft.LoaderHostTest;
import io.github.bravoto.norussianallowed.minecraft.MinecraftProtection;

import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.fabric.FabricHost;
import standin.minecraft.MinecraftHost;

class NoRussianAllowedFabricTest extends LoaderHostTest {
    @Override
    protected MinecraftHost start(Path directory, PrintStream out) throws Exception {
        // LoaderHostTest calls this once per class from its @BeforeAll, so every inherited and
        // local test shares the host it returns.
        return FabricHost.start(directory, out);
    }

    @Test
    void russianAddressIsDisconnected() {
        host.join("Dmytro", "uk_ua", "2.16.20.1");
        ServerPlayer dmytro = host.player("Dmytro");
        // Ticks once before reading the reason, because the test expects the disconnect to be in
        // place only after a server tick.
        host.tick();
        assertTrue(dmytro.connection.disconnectReason().getString().contains("IP-адресу визначено як російську"));
    }

    @Test
    void protectionNotStartedBlocksInput() {
        host.join("Bohdan", "uk_ua", "127.0.0.1");
        // The host is shared by the whole class, so protection must be restarted afterwards; the
        // finally block does that even if an assertion fails.
        MinecraftProtection.stop(host.server());
        try {
            host.chat("Bohdan", "добрий день");
            // With protection stopped, even harmless Ukrainian text never reaches the printed
            // chat, and reload reports that the mod is inactive instead of reloading.
            assertFalse(printed().contains("chat <Bohdan>"));
            assertEquals("NoRussianAllowed is not active.", MinecraftProtection.reload().message());
        } finally {
            MinecraftProtection.start(host.server());
        }
        // After restarting, the same greeting passes as chat and the player is not disconnected.
        host.chat("Bohdan", "добрий день");
        assertTrue(printed().contains("chat <Bohdan> добрий день"));
        assertNull(host.player("Bohdan").connection.disconnectReason());
    }
}
