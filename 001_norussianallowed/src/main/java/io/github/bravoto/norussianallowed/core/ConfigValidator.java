/*
 * Checks a loaded PluginConfig section by section and throws a ConfigException at the first rule
 * it breaks, so a config that passes has every section present and within the size and character
 * limits below. The dictionary check returns the set of normalized keys, and the exception check
 * needs that set, so those two calls must stay in this order. One TextNormalizer puts dictionary
 * keys and exceptions into the same form, so they can be compared for duplicates and overlaps. The
 * other sections are checked on their own, using parsers such as LocalePolicy, WebhookEndpoint and
 * IpNetwork.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ConfigValidator {
    /**
     * The dictionary and the exception list are each capped at 512 entries. Each list's normalized
     * lengths are summed separately against the 32,768-character cap.
     */
    private static final int MAX_DICTIONARY_ENTRIES = 512;
    private static final int MAX_EXCEPTION_ENTRIES = 512;
    private static final int MAX_NORMALIZED_TERM_CHARACTERS = 32_768;

    /**
     * Lengths are compared with String.length(), so they count UTF-16 chars, not code points.
     */
    private static final int MAX_TERM_LENGTH = 128;
    private static final int MAX_REPLACEMENT_LENGTH = 256;
    private static final int MAX_MESSAGE_LENGTH = 8_192;
    private static final int MAX_COMMAND_LENGTH = 1_024;
    private static final int MAX_IP_ALLOWLIST_ENTRIES = 256;

    private final TextNormalizer normalizer = new TextNormalizer();

    /**
     * A null root is reported as a non-object JSON root. Every check after it assumes a non-null
     * config.
     */
    public void validate(PluginConfig config) throws ConfigException {
        if (config == null) {
            throw new ConfigException("The configuration root must be a JSON object");
        }

        validateMessages(config.messages());
        final Set<String> normalizedTerms = validateDictionary(config.dictionary());
        validateExceptions(config, normalizedTerms);
        validateLocales(config);
        validateCommands(config.commands());
        validateDiscord(config.discord());
        if (config.logging() == null) {
            throw new ConfigException("The logging section is required");
        }
        // A negative ID is reported as a missing section. Every other value except 32653 fails the
        // next check, so 32653 is the only ID that passes.
        if (config.metrics() == null || config.metrics().bstatsPluginId() < 0) {
            throw new ConfigException("The bStats section is required");
        }
        if (config.metrics().bstatsPluginId() != 32653) {
            throw new ConfigException("The bStats plugin ID is fixed to 32653");
        }
        validateIpBlocking(config.ipBlocking());
    }

    private static void validateMessages(PluginConfig.Messages messages) throws ConfigException {
        if (messages == null) {
            throw new ConfigException("The messages section is required");
        }
        // Each message must be non-blank, at most 8,192 chars, and free of NUL. Newlines are
        // allowed, because the default kick messages contain them.
        validateRequiredMessage("messages.localeKick", messages.localeKick());
        validateRequiredMessage("messages.blockedText", messages.blockedText());
        validateRequiredMessage("messages.administratorNotification", messages.administratorNotification());
        validateRequiredMessage("messages.reloadSuccess", messages.reloadSuccess());
        validateRequiredMessage("messages.reloadFailure", messages.reloadFailure());
        validateRequiredMessage("messages.noPermission", messages.noPermission());
        validateRequiredMessage("messages.ipKick", messages.ipKick());
        // This is safe to call on localeKick because validateRequiredMessage has already rejected
        // null. It counts code points, so a 23-code-point message fails and a 24-code-point one
        // passes.
        if (messages.localeKick().codePointCount(0, messages.localeKick().length()) < 24) {
            throw new ConfigException("messages.localeKick must explain why access was denied and how to change language");
        }
    }

    /**
     * Rejects a null or empty map and more than 512 entries. Each key and replacement must pass
     * validateRequiredText. Each key must normalize to a non-empty string that no earlier key
     * normalized to.
     */
    private Set<String> validateDictionary(Map<String, String> dictionary) throws ConfigException {
        if (dictionary == null || dictionary.isEmpty()) {
            throw new ConfigException("The blocked dictionary cannot be empty");
        }
        if (dictionary.size() > MAX_DICTIONARY_ENTRIES) {
            throw new ConfigException("The blocked dictionary contains too many entries");
        }
        final Set<String> normalizedTerms = new HashSet<>();
        int totalNormalizedCharacters = 0;
        for (Map.Entry<String, String> entry : dictionary.entrySet()) {
            validateRequiredText("dictionary key", entry.getKey(), MAX_TERM_LENGTH);
            validateRequiredText("dictionary replacement", entry.getValue(), MAX_REPLACEMENT_LENGTH);
            // Length is checked on the raw key, so a key that normalization changes is limited
            // only by the running normalized total.
            final String normalized = normalizer.normalize(entry.getKey());
            if (normalized.isEmpty()) {
                throw new ConfigException("A dictionary key becomes empty after normalization");
            }
            if (!normalizedTerms.add(normalized)) {
                throw new ConfigException("Dictionary keys must remain unique after normalization");
            }
            // The running total uses normalized lengths. For example, 512 keys of 64 normalized
            // chars each come to exactly 32,768 and pass, while one more char fails.
            totalNormalizedCharacters += normalized.length();
            if (totalNormalizedCharacters > MAX_NORMALIZED_TERM_CHARACTERS) {
                throw new ConfigException("The blocked dictionary is too large after normalization");
            }
        }
        return normalizedTerms;
    }

    /**
     * Exceptions may be empty; the default config has none. Each one is held to the 256-char
     * replacement limit, not the term limit.
     */
    private void validateExceptions(PluginConfig config, Set<String> normalizedTerms) throws ConfigException {
        if (config.exceptions().size() > MAX_EXCEPTION_ENTRIES) {
            throw new ConfigException("The exception list contains too many entries");
        }
        final Set<String> normalizedExceptions = new HashSet<>();
        int totalNormalizedCharacters = 0;
        for (String exception : config.exceptions()) {
            validateRequiredText("exception", exception, MAX_REPLACEMENT_LENGTH);
            final String normalized = normalizer.normalize(exception);
            // Unlike dictionary keys, an exception that normalizes to an empty string is not
            // rejected here. Only one such exception can pass, though, because a second would be a
            // duplicate.
            if (!normalizedExceptions.add(normalized)) {
                throw new ConfigException("Exceptions must remain unique after normalization");
            }
            // This is an exact match on normalized forms only. An exception that merely contains a
            // dictionary term is not caught by this check.
            if (normalizedTerms.contains(normalized)) {
                throw new ConfigException("An exception cannot exactly neutralize a blocked dictionary entry");
            }
            // The raw exception is passed here, not its normalized form.
            if (MandatoryPolicy.isNeutralizedBy(exception)) {
                throw new ConfigException("An exception cannot neutralize a mandatory blocked term");
            }
            totalNormalizedCharacters += normalized.length();
            if (totalNormalizedCharacters > MAX_NORMALIZED_TERM_CHARACTERS) {
                throw new ConfigException("The exception list is too large after normalization");
            }
        }
    }

    /**
     * Requires 1 to 128 locales of at most 64 chars each. After LocalePolicy.normalize, each must
     * consist of lowercase ASCII letters, digits, underscores or hyphens, optionally ending in one
     * "*". Duplicates are judged after normalization.
     */
    private static void validateLocales(PluginConfig config) throws ConfigException {
        if (config.blockedLocales().isEmpty()) {
            throw new ConfigException("The blocked locale list cannot be empty");
        }
        if (config.blockedLocales().size() > 128) {
            throw new ConfigException("The blocked locale list contains too many entries");
        }
        final Set<String> normalizedLocales = new HashSet<>();
        for (String configuredLocale : config.blockedLocales()) {
            validateRequiredText("blocked locale", configuredLocale, 64);
            final String normalized = LocalePolicy.normalize(configuredLocale);
            if (!normalized.matches("[a-z0-9_-]+\\*?")) {
                throw new ConfigException("A blocked locale contains unsupported characters");
            }
            if (!normalizedLocales.add(normalized)) {
                throw new ConfigException("The blocked locale list contains duplicates");
            }
        }
        // The policy is built from the raw list and must report "ru_ru" as blocked, whichever
        // patterns achieve that.
        if (!new LocalePolicy(config.blockedLocales()).isBlocked("ru_ru")) {
            throw new ConfigException("The Russian locale ru_ru must remain blocked");
        }
    }

    private static void validateCommands(PluginConfig.Commands commands) throws ConfigException {
        if (commands == null) {
            throw new ConfigException("The commands section is required");
        }
        validateOptionalCommand("commands.localeViolation", commands.localeViolation());
        validateOptionalCommand("commands.textViolation", commands.textViolation());
        validateOptionalCommand("commands.ipViolation", commands.ipViolation());
    }

    /**
     * An empty string is accepted, as the default config uses. Null, more than 1,024 chars, or any
     * LF, CR or NUL is rejected.
     */
    private static void validateOptionalCommand(String name, String value) throws ConfigException {
        if (value == null || value.length() > MAX_COMMAND_LENGTH) {
            throw new ConfigException(name + " is missing or too long");
        }
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\0') >= 0) {
            throw new ConfigException(name + " cannot contain control-line characters");
        }
    }

    /**
     * A blank webhookUrl passes without parsing. A non-blank one is parsed only for its checks;
     * the parsed result is discarded, and any exception from parse propagates.
     */
    private static void validateDiscord(PluginConfig.Discord discord) throws ConfigException {
        if (discord == null || discord.webhookUrl() == null) {
            throw new ConfigException("The Discord section and webhookUrl value are required");
        }
        if (!CoreStrings.isBlank(discord.webhookUrl())) {
            WebhookEndpoint.parse(discord.webhookUrl());
        }
    }

    private static void validateIpBlocking(PluginConfig.IpBlocking ipBlocking) throws ConfigException {
        if (ipBlocking == null) {
            throw new ConfigException("The ipBlocking section is required");
        }
        if (ipBlocking.allowlist().size() > MAX_IP_ALLOWLIST_ENTRIES) {
            throw new ConfigException("The IP allowlist contains too many entries");
        }
        final Set<String> uniqueNetworks = new HashSet<>();
        for (String network : ipBlocking.allowlist()) {
            validateRequiredText("IP allowlist entry", network, 64);
            // Duplicates are judged on the parsed network's toString(), so two spellings that
            // print the same are treated as one network.
            final String canonical = IpNetwork.parse(network).toString();
            if (!uniqueNetworks.add(canonical)) {
                throw new ConfigException("The IP allowlist contains duplicate networks");
            }
        }
    }

    /**
     * A null value counts as blank, so a missing required text fails with the "cannot be empty"
     * message.
     */
    private static void validateRequiredText(String name, String value, int maximumLength)
            throws ConfigException {
        if (CoreStrings.isBlank(value)) {
            throw new ConfigException(name + " cannot be empty");
        }
        if (value.length() > maximumLength) {
            throw new ConfigException(name + " is too long");
        }
        if (value.indexOf('\0') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new ConfigException(name + " cannot contain line or null control characters");
        }
    }

    private static void validateRequiredMessage(String name, String value) throws ConfigException {
        if (CoreStrings.isBlank(value)) {
            throw new ConfigException(name + " cannot be empty");
        }
        if (value.length() > MAX_MESSAGE_LENGTH) {
            throw new ConfigException(name + " is too long");
        }
        if (value.indexOf('\0') >= 0) {
            throw new ConfigException(name + " cannot contain null characters");
        }
    }
}
