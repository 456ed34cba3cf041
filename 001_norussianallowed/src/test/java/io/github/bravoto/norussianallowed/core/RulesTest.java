/*
 * Unit tests for the parts beneath ProtectionManager: ConfigValidator, TextNormalizer, TextFilter,
 * the IP table and policy, WebhookEndpoint and the webhook payload. The with helpers copy DEFAULTS
 * and replace a single field, so a failing case points at that field. assertRejected checks both
 * that validation throws and that the message contains an expected fragment.
 */
package io.github.bravoto.norussianallowed.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RulesTest {
    /**
     * Built once for the class; the tests only read from it.
     */
    private static final PluginConfig DEFAULTS = DefaultConfig.create();

    @Test
    void validatorRejectsBrokenRules() {
        ConfigValidator validator = new ConfigValidator();
        assertDoesNotThrow(() -> validator.validate(DEFAULTS));
        // Each case changes one thing and expects a fragment of the validator's message; two
        // spellings of the same locale give "duplicates".
        assertRejected(withLocales(Arrays.asList("uk_ua")), "ru_ru must remain blocked");
        assertRejected(withLocales(Arrays.asList("ru_ru", "RU-ru")), "duplicates");
        assertRejected(withExceptions(Arrays.asList("сказал привет")), "mandatory");
        assertRejected(withExceptions(Arrays.asList("Спасибо")), "exactly neutralize");
        Map<String, String> clashing = new LinkedHashMap<>(DEFAULTS.dictionary());
        // The added key is expected to clash with an existing key once it is normalised, so
        // validation reports it as not unique.
        clashing.put("CПACИБO", "дякую");
        assertRejected(with(clashing, DEFAULTS.exceptions(), DEFAULTS.blockedLocales(),
                DEFAULTS.commands(), DEFAULTS.discord(), DEFAULTS.ipBlocking()), "unique");
        // A newline inside a command template is rejected, so one configured command cannot turn
        // into two console lines.
        assertRejected(with(DEFAULTS.dictionary(), DEFAULTS.exceptions(), DEFAULTS.blockedLocales(),
                new PluginConfig.Commands("kick {player}\nop {player}", "", ""), DEFAULTS.discord(),
                DEFAULTS.ipBlocking()), "control-line");
        // A plain http webhook URL is refused, and the message asks for HTTPS.
        assertRejected(with(DEFAULTS.dictionary(), DEFAULTS.exceptions(), DEFAULTS.blockedLocales(),
                DEFAULTS.commands(), new PluginConfig.Discord("http://example.com/hook", false),
                DEFAULTS.ipBlocking()), "HTTPS");
        assertRejected(withAllowlist(Arrays.asList("10.0.0.0/8", "10.1.2.3/8")), "duplicate networks");
        // A bare address without a prefix length is refused rather than read as a single host.
        assertRejected(withAllowlist(Arrays.asList("10.0.0.1")), "CIDR");
        // An octet written with a leading zero, such as 010, is refused.
        assertRejected(withAllowlist(Arrays.asList("10.0.0.010/32")), "invalid");
        // IPv6 prefix lengths run from 0 to 128, so 129 is outside the range.
        assertRejected(withAllowlist(Arrays.asList("::1/129")), "outside");
        // A metrics id of 1 is rejected, and the message names the expected id.
        assertRejected(new PluginConfig(DEFAULTS.messages(), DEFAULTS.dictionary(), DEFAULTS.exceptions(),
                DEFAULTS.blockedLocales(), DEFAULTS.commands(), DEFAULTS.discord(), DEFAULTS.logging(),
                new PluginConfig.Metrics(1), DEFAULTS.ipBlocking()), "32653");
        // Uses the eight-argument PluginConfig and the six-argument Messages; these message values
        // fail on localeKick.
        assertRejected(new PluginConfig(new PluginConfig.Messages("&cNo", "a", "b", "c", "d", "e"),
                DEFAULTS.dictionary(), DEFAULTS.exceptions(), DEFAULTS.blockedLocales(), DEFAULTS.commands(),
                DEFAULTS.discord(), DEFAULTS.logging(), DEFAULTS.metrics()), "localeKick");
    }

    @Test
    void normalizerFoldsConfusablesAndSpacing() {
        TextNormalizer normalizer = new TextNormalizer();
        // Latin look-alike letters mixed into the word, and upper case, fold to a single
        // lower-case spelling.
        assertEquals("привет", normalizer.normalize("пPивEт"));
        // A zero-width space, a tab and repeated spaces collapse to single spaces, and both ends
        // are trimmed.
        assertEquals("до свидания", normalizer.normalize("  до\u200b \t свидания "));
        // A combining acute accent is removed.
        assertEquals("привет", normalizer.normalize("при\u0301вет"));
        // A fullwidth Latin letter is folded as well.
        assertEquals("русский", normalizer.normalize("\uff50усский"));
    }

    @Test
    void filterHonoursWordBoundariesExceptionsAndOrder() {
        Map<String, String> dictionary = new LinkedHashMap<>();
        dictionary.put("что", "що");
        dictionary.put("привет", "привіт");
        TextFilter filter = new TextFilter(dictionary, Arrays.asList("что-то хорошее"));
        // A dictionary word inside a longer word does not match, and the exception phrase stops
        // its own match.
        assertFalse(filter.inspect("нечто").blocked());
        assertFalse(filter.inspect("что-то хорошее").blocked());
        // Each match is listed once, in the order it first appears in the text rather than
        // dictionary order; the mixed-script first word matches after folding.
        assertEquals(Arrays.asList(new FilterMatch("привет", "привіт"), new FilterMatch("что", "що")),
                filter.inspect("ПPИBET, что это, привет").matches());
        // A 131,073-character input is blocked with no dictionary word in it, so its length alone
        // decides.
        assertTrue(filter.inspect("x".repeat(131_073)).blocked());
        // The engine built from the default dictionary blocks this word.
        assertTrue(new ProtectionEngine(withLocales(DEFAULTS.blockedLocales())).inspectText("россия").blocked());
    }

    @Test
    void ipTableAndAllowlistDecideByFamily() throws Exception {
        RussianIpDatabase table = RussianIpDatabase.instance();
        // The built-in table must hold more than 1,000 ranges.
        assertTrue(table.rangeCount() > 1_000);
        // Both ends of one range are inside and the next address is outside, so the range bounds
        // are inclusive.
        assertTrue(table.contains(InetAddress.getByName("2.16.20.0")));
        assertTrue(table.contains(InetAddress.getByName("2.16.21.255")));
        assertFalse(table.contains(InetAddress.getByName("2.16.22.0")));
        assertFalse(table.contains(InetAddress.getByName("8.8.8.8")));
        assertTrue(table.contains(InetAddress.getByName("2001:470:1814::1")));
        // An IPv4 network does not match an IPv6 address, even one whose low 32 bits equal
        // 10.0.0.1.
        assertFalse(IpNetwork.parse("10.0.0.0/8").contains(InetAddress.getByName("::a00:1")));
        assertTrue(IpNetwork.parse("fc00::/7").contains(InetAddress.getByName("fd12::1")));
        assertEquals("192.168.0.0/16", IpNetwork.parse("192.168.7.9/16").toString());
        // With blocking disabled, even an address inside the table is not blocked.
        RussianIpPolicy disabled = new RussianIpPolicy(new PluginConfig.IpBlocking(false, Collections.emptyList()));
        assertFalse(disabled.isBlocked(InetAddress.getByName("2.16.20.1")));
    }

    @Test
    void webhookEndpointAcceptsOnlyDiscordWebhooks() throws Exception {
        // The token uses letters, digits, '_', '-' and '.', all of which parse accepts.
        String token = "abcdefghijklmnopqrstuvwxyz_-.0123";
        assertEquals("discord.com",
                WebhookEndpoint.parse(" https://discord.com/api/v10/webhooks/123456/" + token + " ").getHost());
        // Rejected in turn: an empty string, another host, an explicit port, a query string, user
        // info, a two-digit id and a short token.
        for (String rejected : Arrays.asList("", "https://evil.com/api/webhooks/123456/" + token,
                "https://discord.com:8443/api/webhooks/123456/" + token,
                "https://discord.com/api/webhooks/123456/" + token + "?wait=true",
                "https://user@discord.com/api/webhooks/123456/" + token,
                "https://discord.com/api/webhooks/12/" + token,
                "https://discord.com/api/webhooks/123456/short")) {
            assertThrows(ConfigException.class, () -> WebhookEndpoint.parse(rejected), rejected);
        }
    }

    @Test
    void webhookPayloadHidesCommandInputAndMentions() throws Exception {
        // A name that would notify everyone checks that the payload turns off mention parsing.
        PlayerIdentity player = new PlayerIdentity(new UUID(0, 7), "@everyone");
        List<FilterMatch> matches = Collections.singletonList(new FilterMatch("привет", "привіт"));
        DiscordWebhookClient client = new DiscordWebhookClient(
                WebhookEndpoint.parse("https://discord.com/api/webhooks/123456/abcdefghijklmnopqrstuvwxyz"), true);
        JsonObject chat = client.payload(new Violation(Instant.EPOCH, player, ActionType.CHAT, matches,
                "привет всім", "Test", "1"));
        // An empty parse list in allowed_mentions stops Discord from resolving any mention in the
        // text.
        assertEquals(0, chat.getAsJsonObject("allowed_mentions").getAsJsonArray("parse").size());
        JsonArray fields = chat.getAsJsonArray("embeds").get(0).getAsJsonObject().getAsJsonArray("fields");
        // With includeInput on, a chat violation carries both the match and the raw text.
        assertTrue(fields.toString().contains("привет → привіт") && fields.toString().contains("привет всім"));
        JsonObject command = client.payload(new Violation(Instant.EPOCH, player, ActionType.COMMAND, matches,
                "/msg secret привет", "Test", "1"));
        // For a command, the raw input is left out even with includeInput on.
        assertFalse(command.toString().contains("secret"));
        // codePointCount(0, 900) throws unless at least 900 chars remain, so truncate keeps 900
        // code points of the 1,000-character input.
        assertEquals(900, DiscordWebhookClient.truncate("я".repeat(1_000)).codePointCount(0, 900));
    }

    private static void assertRejected(PluginConfig config, String expected) {
        ConfigException exception = assertThrows(ConfigException.class, () -> new ConfigValidator().validate(config));
        assertTrue(exception.getMessage().contains(expected), exception.getMessage());
    }

    private static PluginConfig withLocales(List<String> locales) {
        return with(DEFAULTS.dictionary(), DEFAULTS.exceptions(), locales, DEFAULTS.commands(),
                DEFAULTS.discord(), DEFAULTS.ipBlocking());
    }

    private static PluginConfig withExceptions(List<String> exceptions) {
        return with(DEFAULTS.dictionary(), exceptions, DEFAULTS.blockedLocales(), DEFAULTS.commands(),
                DEFAULTS.discord(), DEFAULTS.ipBlocking());
    }

    private static PluginConfig withAllowlist(List<String> allowlist) {
        return with(DEFAULTS.dictionary(), DEFAULTS.exceptions(), DEFAULTS.blockedLocales(), DEFAULTS.commands(),
                DEFAULTS.discord(), new PluginConfig.IpBlocking(true, allowlist));
    }

    /**
     * Uses the nine-argument constructor, so every helper config carries an explicit ipBlocking,
     * while messages, logging and metrics come from DEFAULTS.
     */
    private static PluginConfig with(Map<String, String> dictionary, List<String> exceptions, List<String> locales,
            PluginConfig.Commands commands, PluginConfig.Discord discord, PluginConfig.IpBlocking ipBlocking) {
        return new PluginConfig(DEFAULTS.messages(), dictionary, exceptions, locales, commands, discord,
                DEFAULTS.logging(), DEFAULTS.metrics(), ipBlocking);
    }
}
