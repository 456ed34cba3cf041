/*
 * Exercises ProtectionManager end to end against a temporary data directory. Opening writes or
 * reads config.json, the inspect methods return Decisions, reload swaps in an edited file, and
 * close flushes the violation log. Edits go through the edit helper, which parses config.json,
 * applies a change and rewrites the file, so most tests open the manager once beforehand to make
 * sure the file exists. RecordingBridge captures the info and warning lines so tests can check
 * what was logged.
 */
package io.github.bravoto.norussianallowed.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectionManagerTest {
    /**
     * A fixed UUID and name make rendered commands and log lines predictable.
     */
    private static final PlayerIdentity OLENA = new PlayerIdentity(
            UUID.fromString("00000000-0000-0000-0000-000000000001"), "Olena");

    @TempDir
    Path data;

    /**
     * JUnit creates a new test instance for each method by default, so every test starts with
     * empty log lists.
     */
    private final RecordingBridge bridge = new RecordingBridge();

    @Test
    void blocksDictionaryWordAndNamesItsReplacement() throws Exception {
        // No config file exists yet, so open writes the built-in configuration and uses it.
        try (ProtectionManager manager = ProtectionManager.open(data, bridge)) {
            Decision decision = manager.inspectText(OLENA, ActionType.CHAT, "привет, як справи");
            assertTrue(decision.blocked());
            assertTrue(decision.playerMessage().contains("привет → привіт"), decision.playerMessage());
            assertTrue(decision.administratorMessage().contains("Olena"));
            assertFalse(manager.inspectText(OLENA, ActionType.CHAT, "добрий день").blocked());
        }
    }

    @Test
    void blocksRussianLocale() {
        try (ProtectionManager manager = ProtectionManager.open(data, bridge)) {
            Decision decision = manager.inspectLocale(OLENA, "ru_RU");
            assertTrue(decision.blocked());
            assertEquals(manager.currentConfig().messages().localeKick(), decision.playerMessage());
            assertFalse(manager.inspectLocale(OLENA, "uk_ua").blocked());
        }
    }

    @Test
    void blocksRussianAddressUntilAllowlisted() throws Exception {
        // getByName on a literal address does no DNS lookup; the test expects this address to be
        // in the built-in table.
        InetAddress russian = InetAddress.getByName("2.16.20.1");
        try (ProtectionManager manager = ProtectionManager.open(data, bridge)) {
            Decision decision = manager.inspectIp(OLENA, russian);
            assertTrue(decision.blocked());
            assertTrue(decision.playerMessage().contains("IP"));
            assertFalse(manager.inspectIp(OLENA, InetAddress.getByName("127.0.0.1")).blocked());

            // The /24 network covers the address above, and reload then picks up the edited
            // allowlist.
            edit(config -> config.getAsJsonObject("ipBlocking").getAsJsonArray("allowlist").add("2.16.20.0/24"));
            manager.reload();
            assertFalse(manager.inspectIp(OLENA, russian).blocked());
        }
    }

    @Test
    void firstStartWritesConfigAndNextStartUsesTheEditedFile() throws Exception {
        // Opening and closing once leaves config.json on disk for the edits that follow.
        ProtectionManager.open(data, bridge).close();
        Path file = data.resolve("config.json");
        String written = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        assertTrue(written.contains("&cВхід відхилено"), written);
        new ConfigValidator().validate(DefaultConfig.create());

        // A dictionary entry whose replacement equals the word still blocks, and the second open
        // reads this edited file instead of the defaults.
        edit(config -> config.getAsJsonObject("dictionary").addProperty("ну", "ну"));
        try (ProtectionManager manager = ProtectionManager.open(data, bridge)) {
            assertTrue(manager.inspectText(OLENA, ActionType.SIGN, "ну").blocked());
        }
    }

    @Test
    void brokenReloadThrowsAndKeepsPreviousConfiguration() throws Exception {
        try (ProtectionManager manager = ProtectionManager.open(data, bridge)) {
            PluginConfig before = manager.currentConfig();
            // An empty blockedLocales list parses but fails validation, and the second case fails
            // at parsing; neither replaces the loaded configuration.
            edit(config -> config.add("blockedLocales", new com.google.gson.JsonArray()));
            assertThrows(ConfigException.class, manager::reload);
            Files.write(data.resolve("config.json"), "{ broken".getBytes(StandardCharsets.UTF_8));
            assertThrows(ConfigException.class, manager::reload);
            assertEquals(before, manager.currentConfig());
            assertTrue(manager.inspectText(OLENA, ActionType.CHAT, "привет").blocked());
        }
    }

    @Test
    void olderFileWithoutIpSettingsLoads() throws Exception {
        ProtectionManager.open(data, bridge).close();
        // With all IP keys removed, open has to fill in disabled blocking and an empty command
        // without logging any warning.
        edit(config -> {
            config.remove("ipBlocking");
            config.getAsJsonObject("messages").remove("ipKick");
            config.getAsJsonObject("commands").remove("ipViolation");
        });
        try (ProtectionManager manager = ProtectionManager.open(data, bridge)) {
            assertFalse(manager.currentConfig().ipBlocking().enabled());
            assertEquals("", manager.currentConfig().commands().ipViolation());
            assertFalse(manager.inspectIp(OLENA, InetAddress.getByName("2.16.20.1")).blocked());
            assertTrue(bridge.warnings.isEmpty(), bridge.warnings.toString());
        }
    }

    @Test
    void violationReachesLogWithoutRawInput() throws Exception {
        // Not in try-with-resources, because close must finish before the log is read: the
        // reporter writes on its own thread, and close waits for the queue to drain.
        ProtectionManager manager = ProtectionManager.open(data, bridge);
        manager.inspectText(OLENA, ActionType.BOOK, "таємне привет слово");
        manager.close();
        String log = new String(Files.readAllBytes(data.resolve("violations.log")), StandardCharsets.UTF_8);
        // The log line names what was found but none of the surrounding input words.
        assertTrue(log.contains("player=Olena") && log.contains("action=book") && log.contains("привет → привіт"), log);
        assertFalse(log.contains("таємне"), log);
        // The bridge receives exactly one info line, and that line also leaves out the input.
        assertEquals(1, bridge.infos.size());
        assertFalse(bridge.infos.get(0).contains("таємне"));
    }

    @Test
    void configuredCommandIsRenderedInTheDecision() throws Exception {
        ProtectionManager.open(data, bridge).close();
        edit(config -> config.getAsJsonObject("commands")
                .addProperty("textViolation", "warn {player} {uuid} {action}"));
        try (ProtectionManager manager = ProtectionManager.open(data, bridge)) {
            // ActionType.COMMAND renders as "command" in {action}.
            assertEquals("warn Olena " + OLENA.uuid() + " command",
                    manager.inspectText(OLENA, ActionType.COMMAND, "/msg привет").command());
            // Locale violations use their own template, which was left empty by this edit.
            assertEquals("", manager.inspectLocale(OLENA, "ru_ru").command());
        }
    }

    @Test
    void unreadableFileFallsBackToBuiltInProtection() throws Exception {
        // "[]" is valid JSON but not an object, so open falls back to the defaults and warns
        // instead of throwing.
        Files.write(data.resolve("config.json"), "[]".getBytes(StandardCharsets.UTF_8));
        try (ProtectionManager manager = ProtectionManager.open(data, bridge)) {
            assertEquals(DefaultConfig.create(), manager.currentConfig());
            assertTrue(bridge.warnings.get(0).contains("JSON object"));
        }
    }

    @Test
    void wrongValueTypesAreRejected() throws Exception {
        ProtectionManager.open(data, bridge).close();
        try (ProtectionManager manager = ProtectionManager.open(data, bridge)) {
            // Each step puts in one wrong type: a string for a boolean, then a string for a list,
            // then a fraction for a whole number. The value broken in the step before is restored
            // each time, so only one wrong value is present per reload.
            edit(config -> config.getAsJsonObject("logging").addProperty("file", "yes"));
            assertThrows(ConfigException.class, manager::reload);
            edit(config -> {
                config.getAsJsonObject("logging").addProperty("file", true);
                config.addProperty("exceptions", "none");
            });
            assertThrows(ConfigException.class, manager::reload);
            edit(config -> {
                config.add("exceptions", new com.google.gson.JsonArray());
                config.getAsJsonObject("metrics").addProperty("bstatsPluginId", 1.5);
            });
            assertThrows(ConfigException.class, manager::reload);
        }
    }

    private void edit(java.util.function.Consumer<JsonObject> change) throws Exception {
        Path file = data.resolve("config.json");
        JsonObject config = JsonParser.parseString(
                new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(config);
        // toString writes compact JSON; ConfigRepository reads it the same as pretty-printed JSON.
        Files.write(file, config.toString().getBytes(StandardCharsets.UTF_8));
    }
}
