/*
 * Builds the built-in configuration. It starts from a copy of the mandatory dictionary and adds
 * ten more term-to-replacement pairs. It then fills every section with values that line up with
 * ConfigValidator's rules: a localeKick message well over 24 code points, empty-string commands
 * instead of null, an empty webhook URL that skips parsing, bStats ID 32653, and an IP allowlist
 * made of loopback and private ranges.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DefaultConfig {
    private DefaultConfig() {
    }

    public static PluginConfig create() {
        // LinkedHashMap keeps the mandatory entries first and then the additions in this order. If
        // an added key already exists, put replaces its value but keeps its original position.
        final Map<String, String> dictionary = new LinkedHashMap<>(MandatoryPolicy.dictionary());
        dictionary.put("спасибо", "дякую");
        dictionary.put("пожалуйста", "будь ласка");
        dictionary.put("извините", "вибачте");
        dictionary.put("доброе утро", "доброго ранку");
        dictionary.put("до свидания", "до побачення");
        dictionary.put("что", "що");
        dictionary.put("когда", "коли");
        dictionary.put("почему", "чому");
        dictionary.put("можно", "можна");
        dictionary.put("нельзя", "не можна");

        // The IP allowlist holds IPv4 loopback, the three IPv4 private ranges, IPv6 loopback and
        // IPv6 unique-local addresses. IP blocking is enabled, but local and LAN connections stay
        // allowed.
        return new PluginConfig(
                new PluginConfig.Messages(
                        "&cВхід відхилено: на сервері не дозволено російську мову.\n"
                                + "&eЩоб змінити мову: Options → Language → Українська.",
                        "&cТекст заблоковано. &eЗнайдено: {matches}",
                        "&6[NoRussianAllowed] &e{player} &7— {action}: &f{matches}",
                        "&aКонфігурацію NoRussianAllowed перезавантажено.",
                        "&cНе вдалося перезавантажити конфігурацію. Перевірте журнал сервера.",
                        "&cУ вас немає прав на цю команду.",
                        "&cВхід відхилено: IP-адресу визначено як російську.\n"
                                + "&eЯкщо це помилка, зверніться до адміністратора сервера."),
                dictionary,
                Collections.emptyList(),
                Arrays.asList("ru", "ru_*"),
                new PluginConfig.Commands("", "", ""),
                new PluginConfig.Discord("", false),
                new PluginConfig.Logging(true, true),
                new PluginConfig.Metrics(32653),
                new PluginConfig.IpBlocking(true, Arrays.asList(
                        "127.0.0.0/8",
                        "10.0.0.0/8",
                        "172.16.0.0/12",
                        "192.168.0.0/16",
                        "::1/128",
                        "fc00::/7")));
    }
}
