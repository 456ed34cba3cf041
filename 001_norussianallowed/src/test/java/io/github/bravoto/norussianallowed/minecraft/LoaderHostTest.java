/*
 * Defines the checks common to every loader. A subclass supplies the host through start, and the
 * class shares that one host, one output buffer and one operator who joins in @BeforeAll. Each
 * test joins its own player by name, drives chat, commands or ticks through the host, and checks
 * player messages, disconnect reasons or text printed to the captured stream. Because state is
 * shared across tests, a test must not depend on test order and must restore anything it switches
 * off.
 */
package io.github.bravoto.norussianallowed.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.minecraft.MinecraftHost;

/**
 * The jobs every loader's entry point does, on one stand-in server a class: the loaders' events
 * are static, so each mod is constructed once.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class LoaderHostTest {
    /**
     * One temporary game directory for the whole class, matching the single host started in it.
     */
    @TempDir
    static Path gameDir;

    /**
     * Never reset, so printed() returns everything the host has printed since start, and tests
     * check it with contains rather than equality.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected MinecraftHost host;

    protected abstract MinecraftHost start(Path directory, PrintStream out) throws Exception;

    @BeforeAll
    void startHost() throws Exception {
        // Autoflush makes each println reach the buffer at once, so printed() sees it without an
        // explicit flush.
        host = start(gameDir, new PrintStream(output, true, StandardCharsets.UTF_8));
        // Made an operator before joining, so this player receives administrator notices and may
        // run reload.
        host.op("Admin");
        host.join("Admin", "en_us", "127.0.0.1");
        // Starting the host must already have written the default config file under the game
        // directory.
        assertTrue(Files.isRegularFile(gameDir.resolve("config/no-russian-allowed/config.json")));
    }

    @AfterAll
    void stopHost() {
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
    void blockedChatIsCancelledAndAdministratorTold() {
        host.join("Olena", "uk_ua", "127.0.0.1");
        // Earlier tests on the shared host may already have sent this player notices, so the count
        // taken here is the index of the new one.
        int adminMessages = host.player("Admin").messages().size();
        host.chat("Olena", "привет");
        host.chat("Olena", "добрий день");
        host.tick();
        // Only the blocked line produces a player message; the Ukrainian greeting passes and shows
        // up in the printed chat.
        assertEquals(List.of("§cТекст заблоковано. §eЗнайдено: привет → привіт"),
                host.player("Olena").messages().stream().map(Object::toString).toList());
        assertEquals("§6[NoRussianAllowed] §eOlena §7— chat: §fпривет → привіт",
                host.player("Admin").messages().get(adminMessages).toString());
        assertFalse(printed().contains("chat <Olena> привет"));
        assertTrue(printed().contains("chat <Olena> добрий день"));
    }

    @Test
    void reloadIsForConsoleAndOperatorsOnly() {
        host.join("Taras", "uk_ua", "127.0.0.1");
        // For a source that fails the requirement, the dispatcher treats the literal as unknown,
        // so a non-operator gets the unknown-command reply rather than a permission message.
        host.server().getCommands().performPrefixedCommand(
                host.player("Taras").createCommandSourceStack(), "/norussianallowed reload");
        assertEquals(List.of("Unknown or incomplete command: norussianallowed reload"),
                host.player("Taras").messages().stream().map(Object::toString).toList());
        host.server().getCommands().performPrefixedCommand(
                host.player("Admin").createCommandSourceStack(), "/norussianallowed reload");
        assertTrue(host.player("Admin").messages().stream()
                .anyMatch(message -> message.getString().equals("Конфігурацію NoRussianAllowed перезавантажено.")));
        // Reload from the console is reported to the printed output rather than to a player.
        host.console("norussianallowed reload");
        assertTrue(printed().contains("to console: §aКонфігурацію NoRussianAllowed перезавантажено."));
    }

    protected String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }
}
