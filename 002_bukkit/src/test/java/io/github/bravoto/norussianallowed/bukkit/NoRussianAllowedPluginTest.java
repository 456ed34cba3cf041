/*
 * Runs the whole plug-in on an in-memory Bukkit server whose output is captured. Each test gets a
 * new server in a temporary folder with metrics off, an operator and a Ukrainian-locale player
 * already joined, and the server is stopped afterwards. Tests drive chat, commands, signs, books,
 * name tags, renames, locale changes and joins. They then tick and check player messages, kick
 * messages, administrator notices and the printed log.
 */
package io.github.bravoto.norussianallowed.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bravoto.norussianallowed.bukkit.metrics.Metrics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bstats.charts.CustomChart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bukkit.StandinPlayer;
import standin.bukkit.StandinServer;

class NoRussianAllowedPluginTest {
    /**
     * The player message expected each time the single blocked word used in these tests is caught.
     */
    private static final String BLOCKED = "§cТекст заблоковано. §eЗнайдено: привет → привіт";

    @TempDir
    Path folder;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandinServer server;
    private NoRussianAllowedPlugin plugin;
    private StandinPlayer admin;
    private StandinPlayer olena;

    @BeforeEach
    void start() throws Exception {
        server = new StandinServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        // Metrics are off before loading, and the metrics test builds its own Metrics object.
        server.disableMetrics();
        plugin = (NoRussianAllowedPlugin) server.loadPlugin(getClass().getClassLoader());
        assertTrue(plugin.isEnabled());
        // Made an operator before joining, so this player receives the notices the tests count.
        server.op("Admin");
        server.join("Admin", "en_us", "127.0.0.1");
        server.join("Olena", "uk_ua", "127.0.0.1");
        admin = server.getPlayer("Admin");
        olena = server.getPlayer("Olena");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void blocksChatAndTellsAdministrators() {
        server.chat("Olena", "привет");
        server.chat("Olena", "добрий день");
        // Player and administrator messages are delivered on a tick, so they are checked only
        // after it.
        server.tick();
        assertEquals(List.of(BLOCKED), olena.messages());
        assertEquals(List.of("§6[NoRussianAllowed] §eOlena §7— chat: §fпривет → привіт"), admin.messages());
        assertFalse(printed().contains("chat <Olena> привет"));
        assertTrue(printed().contains("chat <Olena> добрий день"));
    }

    @Test
    void blocksCommandSignBookAndNameTag() {
        // Four of the five inputs are blocked; the last sign contains only allowed words.
        server.command("Olena", "/msg Admin привет");
        server.sign("Olena", Arrays.asList("доброго", "привет", "", ""));
        server.book("Olena", "Щоденник", Arrays.asList("перша", "РОССИЯ"));
        server.nametag("Olena", "Русский кіт");
        server.sign("Olena", Arrays.asList("Ласкаво", "просимо"));
        server.tick();
        assertEquals(4, olena.messages().size());
        // The third message belongs to the book; the upper-case word is reported in lower case
        // with its replacement.
        assertTrue(olena.messages().get(2).contains("россия → Росія"), olena.messages().get(2));
        assertTrue(admin.messages().get(0).contains("command"));
        assertTrue(admin.messages().get(1).contains("sign"));
        assertTrue(admin.messages().get(2).contains("book"));
        assertTrue(admin.messages().get(3).contains("nametag"));
        String printed = printed();
        // None of the blocked actions is printed, but the allowed sign is, with its lines joined
        // by a bar.
        assertFalse(printed.contains("command Olena") || printed.contains("book Olena") || printed.contains("nametag Olena"));
        assertTrue(printed.contains("sign Olena: Ласкаво|просимо"));
    }

    @Test
    void repeatedBlockedRenameIsRefusedWithoutSecondMessage() {
        // Two identical blocked renames yield one player message and one administrator notice,
        // while the harmless name goes through.
        server.rename("Olena", "привет");
        server.rename("Olena", "привет");
        server.rename("Olena", "Меч");
        server.tick();
        assertEquals(List.of(BLOCKED), olena.messages());
        assertEquals(1, admin.messages().size());
        assertFalse(printed().contains("renamed Olena: привет"));
        assertTrue(printed().contains("renamed Olena: Меч"));
    }

    @Test
    void russianLocaleIsKickedAfterConfirmationDelay() {
        server.join("Ivan", "ru_ru", "127.0.0.1");
        StandinPlayer ivan = server.getPlayer("Ivan");
        // A Russian locale is acted on only after a confirmation delay: after nine ticks the
        // player is still online, and the tenth tick kicks them.
        server.tick(9);
        assertTrue(ivan.isOnline());
        server.tick();
        assertFalse(ivan.isOnline());
        assertTrue(ivan.kickMessage().startsWith("§cВхід відхилено"), ivan.kickMessage());

        // A brief switch to ru_RU, overtaken at once by uk_ua, is never confirmed, so the player
        // stays online for 20 ticks. A lasting ru_ru then kicks within ten ticks.
        server.locale("Olena", "ru_RU");
        server.locale("Olena", "uk_ua");
        server.tick(20);
        assertTrue(olena.isOnline());
        server.locale("Olena", "ru_ru");
        server.tick(10);
        assertFalse(olena.isOnline());
        // The extra tick lets the global notice task run, giving one notice per kicked player.
        server.tick();
        assertEquals(2, admin.messages().size());
    }

    @Test
    void russianAddressIsRefusedAtPreLogin() {
        // The address is refused before login, so no player object exists; the administrator
        // notice follows on the next tick.
        server.join("Dmytro", "en_us", "2.16.20.1");
        assertNull(server.getPlayer("Dmytro"));
        assertTrue(printed().contains("disconnected Dmytro: §cВхід відхилено: IP-адресу визначено як російську."));
        server.tick();
        assertEquals(1, admin.messages().size());
    }

    @Test
    void reloadCommandChecksPermissionAndReportsFailure() throws Exception {
        // Without permission, the command replies with a refusal and tab completion offers
        // nothing, while the operator is offered reload.
        server.command("Olena", "/norussianallowed reload");
        assertEquals(List.of("§cУ вас немає прав на цю команду."), olena.messages());
        assertEquals(Collections.emptyList(), server.tabComplete(olena, "norussianallowed re"));
        assertEquals(List.of("reload"), server.tabComplete(admin, "norussianallowed re"));

        Path config = plugin.getDataFolder().toPath().resolve("config.json");
        JsonObject json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        // Adds a dictionary entry to the saved config; chat with that word is blocked after
        // reload, which shows the file was read again.
        json.getAsJsonObject("dictionary").addProperty("ну", "ну");
        Files.writeString(config, json.toString());
        server.command("Admin", "/norussianallowed reload");
        // The reply does not come at once, so the test ticks and sleeps until it appears or five
        // seconds pass.
        tickUntil(() -> !admin.messages().isEmpty());
        assertEquals(List.of("§aКонфігурацію NoRussianAllowed перезавантажено."), admin.messages());
        server.chat("Olena", "ну");
        assertFalse(printed().contains("chat <Olena> ну"));

        // A truncated JSON file makes the next reload fail, and the console gets the failure
        // message.
        Files.write(config, "{".getBytes(StandardCharsets.UTF_8));
        server.console("norussianallowed reload");
        tickUntil(() -> !server.console().messages().isEmpty());
        assertEquals(List.of("§cНе вдалося перезавантажити конфігурацію. Перевірте журнал сервера."),
                server.console().messages());
        // The bare command prints its usage as the console's second message.
        server.console("norussianallowed");
        assertEquals("/norussianallowed reload", server.console().messages().get(1));
    }

    @Test
    void metricsChartsCountBlocksByAction() throws Exception {
        List<CustomChart> charts = new ArrayList<>();
        // Overriding addCustomChart keeps the charts in registration order, which the indexes
        // passed to chart rely on.
        Metrics metrics = new Metrics(plugin, 32653) {
            @Override
            public void addCustomChart(CustomChart chart) {
                charts.add(chart);
            }
        };
        BukkitMetricsCharts.register(metrics, () -> plugin.protectionManager().currentConfig(), "Native event");
        chart(charts, 0);
        server.chat("Olena", "привет");
        server.command("Olena", "/me привет");
        server.chat("Olena", "россия");
        // Two chat blocks and one command block are counted under their action names.
        assertEquals("{\"chartId\":\"blocked_actions\",\"data\":{\"values\":{\"chat\":2,\"command\":1}}}",
                chart(charts, 0));
        assertEquals("{\"chartId\":\"ip_blocking\",\"data\":{\"value\":\"Enabled\"}}", chart(charts, 1));
        assertEquals("{\"chartId\":\"discord_webhook\",\"data\":{\"value\":\"Disabled\"}}", chart(charts, 2));
        assertEquals("{\"chartId\":\"locale_transport\",\"data\":{\"value\":\"Native event\"}}", chart(charts, 3));
    }

    @Test
    void failsClosedWhenProtectionThrows() {
        // Closing the protection manager makes protection fail, so chat is blocked and a new join
        // is refused with the temporary-block message.
        plugin.protectionManager().close();
        server.chat("Olena", "добрий день");
        server.join("Taras", "uk_ua", "127.0.0.1");
        server.tick(10);
        assertEquals(List.of("§cВведення тимчасово заблоковано. Спробуйте ще раз пізніше."), olena.messages());
        assertFalse(printed().contains("chat <Olena>"));
        assertNull(server.getPlayer("Taras"));
        assertTrue(printed().contains("disconnected Taras: §cВведення тимчасово заблоковано."));
        assertTrue(admin.messages().get(0).contains("Захист тимчасово недоступний"));
    }

    private static String chart(List<CustomChart> charts, int index) {
        // Serialises one chart's request JSON with a no-op error handler and error logging off.
        return String.valueOf(charts.get(index).getRequestJsonObject((message, error) -> { }, false));
    }

    private void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // A five-second deadline stops the loop if the condition never holds.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            server.tick();
            Thread.sleep(10);
        }
    }

    private String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }
}
