package io.github.bravoto.norussianallowed.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bravoto.norussianallowed.minecraft.MinecraftProtection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.fabric.FabricHost;

/**
 * The mod as Fabric starts it, on one stand-in server for the class: Fabric's events are static.
 */
class NoRussianAllowedFabricTest {
    @TempDir
    static Path gameDir;

    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static FabricHost host;

    @BeforeAll
    static void start() throws Exception {
        host = FabricHost.start(gameDir, new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
        host.op("Admin");
        host.join("Admin", "en_us", "127.0.0.1");
        assertTrue(Files.isRegularFile(gameDir.resolve("config/no-russian-allowed/config.json")));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void russianLanguageIsDisconnected() {
        host.join("Ivan", "ru_ru", "127.0.0.1");
        ServerPlayer ivan = host.player("Ivan");
        host.tick();
        assertTrue(ivan.connection.disconnectReason().getString().startsWith("Вхід відхилено: на сервері"));
        assertFalse(host.server().getPlayerList().getPlayers().contains(ivan));
    }

    @Test
    void russianAddressIsDisconnected() {
        host.join("Dmytro", "uk_ua", "2.16.20.1");
        ServerPlayer dmytro = host.player("Dmytro");
        host.tick();
        assertTrue(dmytro.connection.disconnectReason().getString().contains("IP-адресу визначено як російську"));
    }

    @Test
    void blockedChatIsRefusedAndAdministratorTold() {
        host.join("Olena", "uk_ua", "127.0.0.1");
        int adminMessages = host.player("Admin").messages().size();
        host.chat("Olena", "привет");
        host.chat("Olena", "добрий день");
        host.tick();
        assertEquals("§cТекст заблоковано. §eЗнайдено: привет → привіт",
                host.player("Olena").messages().get(0).toString());
        assertEquals(1, host.player("Olena").messages().size());
        assertEquals("§6[NoRussianAllowed] §eOlena §7— chat: §fпривет → привіт",
                host.player("Admin").messages().get(adminMessages).toString());
        assertFalse(printed().contains("chat <Olena> привет"));
        assertTrue(printed().contains("chat <Olena> добрий день"));
    }

    @Test
    void reloadIsForConsoleAndOperatorsOnly() {
        host.join("Taras", "uk_ua", "127.0.0.1");
        host.server().getCommands().performPrefixedCommand(
                host.player("Taras").createCommandSourceStack(), "/norussianallowed reload");
        assertEquals(List.of("Unknown or incomplete command: norussianallowed reload"),
                host.player("Taras").messages().stream().map(Object::toString).toList());
        host.server().getCommands().performPrefixedCommand(
                host.player("Admin").createCommandSourceStack(), "/norussianallowed reload");
        assertTrue(host.player("Admin").messages().stream()
                .anyMatch(message -> message.getString().equals("Конфігурацію NoRussianAllowed перезавантажено.")));
        host.console("norussianallowed reload");
        assertTrue(printed().contains("to console: §aКонфігурацію NoRussianAllowed перезавантажено."));
    }

    @Test
    void protectionNotStartedBlocksInput() {
        host.join("Bohdan", "uk_ua", "127.0.0.1");
        MinecraftProtection.stop(host.server());
        try {
            host.chat("Bohdan", "добрий день");
            assertFalse(printed().contains("chat <Bohdan>"));
            assertEquals("NoRussianAllowed is not active.", MinecraftProtection.reload().message());
        } finally {
            MinecraftProtection.start(host.server());
        }
        host.chat("Bohdan", "добрий день");
        assertTrue(printed().contains("chat <Bohdan> добрий день"));
        assertNull(host.player("Bohdan").connection.disconnectReason());
    }

    private static String printed() {
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }
}
