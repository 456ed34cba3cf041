/*
 * Maps config.json in the data directory to a PluginConfig, and writes the built-in defaults when
 * the file is absent. load parses the text into a JSON tree, then builds each section through
 * small typed readers that throw ConfigException naming the dotted setting, such as "logging.file
 * must be true or false". Missing sections and keys come back as null and go into the PluginConfig
 * constructors unchanged. The IP keys are checked with has, so a file without them uses the
 * shorter constructors. Rule checks are left to ConfigValidator.
 */
package io.github.bravoto.norussianallowed.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the JSON configuration file in the data directory. Only the shape of the file
 * is checked here; the rules stay with ConfigValidator.
 */
final class ConfigRepository {
    private static final String FILE_NAME = "config.json";

    // HTML escaping is off so that '&' colour codes stay readable in the written file.
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path dataDirectory;
    private final Path configPath;

    ConfigRepository(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
        this.configPath = dataDirectory.resolve(FILE_NAME);
    }

    Path dataDirectory() {
        return dataDirectory;
    }

    Path configPath() {
        return configPath;
    }

    boolean hasSafeDataDirectory() {
        // True only for a real, writable directory: isDirectory with NOFOLLOW_LINKS plus the
        // isSymbolicLink check keep a link to a directory from passing.
        return Files.isDirectory(dataDirectory, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(dataDirectory)
                && Files.isWritable(dataDirectory);
    }

    /**
     * Writes the built-in configuration when no file exists yet, otherwise loads the file.
     */
    PluginConfig loadOrCreate() throws ConfigException {
        // With NOFOLLOW_LINKS a dangling symbolic link counts as existing, so load runs and
        // reports a read error instead of writing the defaults through the link.
        if (Files.exists(configPath, LinkOption.NOFOLLOW_LINKS)) {
            return load();
        }
        // The object returned is the one that was serialised, so the first start uses exactly what
        // it wrote without reading the file back.
        PluginConfig config = DefaultConfig.create();
        try {
            // createDirectories builds any missing parents and does nothing when the directory
            // already exists.
            Files.createDirectories(dataDirectory);
            // Without open options, Files.write creates the file or truncates an existing one.
            Files.write(configPath, gson.toJson(config).getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new ConfigException("The default configuration could not be written", exception);
        }
        return config;
    }

    PluginConfig load() throws ConfigException {
        JsonElement root;
        try {
            // Decodes as UTF-8 explicitly, so non-ASCII dictionary words read the same whatever
            // the platform's default charset is.
            root = JsonParser.parseString(new String(Files.readAllBytes(configPath), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new ConfigException("The configuration file could not be read", exception);
        } catch (JsonParseException exception) {
            throw new ConfigException("The configuration file is not valid JSON", exception);
        }
        // A file holding "[]" parses as JSON but is rejected here.
        if (!root.isJsonObject()) {
            throw new ConfigException("The configuration root must be a JSON object");
        }
        JsonObject json = root.getAsJsonObject();

        JsonObject messagesJson = object(json, "messages");
        PluginConfig.Messages messages = null;
        if (messagesJson != null) {
            // The dotted names only serve the error messages; value looks up just the part after
            // the last dot inside messagesJson.
            String localeKick = string(messagesJson, "messages.localeKick");
            String blockedText = string(messagesJson, "messages.blockedText");
            String administratorNotification = string(messagesJson, "messages.administratorNotification");
            String reloadSuccess = string(messagesJson, "messages.reloadSuccess");
            String reloadFailure = string(messagesJson, "messages.reloadFailure");
            String noPermission = string(messagesJson, "messages.noPermission");
            // The seven-argument constructor is chosen whenever ipKick is present, even with a
            // null value; a file without the key still loads through the six-argument form.
            messages = messagesJson.has("ipKick")
                    ? new PluginConfig.Messages(localeKick, blockedText, administratorNotification,
                            reloadSuccess, reloadFailure, noPermission, string(messagesJson, "messages.ipKick"))
                    : new PluginConfig.Messages(localeKick, blockedText, administratorNotification,
                            reloadSuccess, reloadFailure, noPermission);
        }

        JsonObject commandsJson = object(json, "commands");
        PluginConfig.Commands commands = null;
        if (commandsJson != null) {
            String localeViolation = string(commandsJson, "commands.localeViolation");
            String textViolation = string(commandsJson, "commands.textViolation");
            commands = commandsJson.has("ipViolation")
                    ? new PluginConfig.Commands(localeViolation, textViolation,
                            string(commandsJson, "commands.ipViolation"))
                    : new PluginConfig.Commands(localeViolation, textViolation);
        }

        JsonObject discordJson = object(json, "discord");
        // A missing discord object gives null rather than an error, but once the object exists,
        // bool requires includeInput to be set.
        PluginConfig.Discord discord = discordJson == null ? null
                : new PluginConfig.Discord(string(discordJson, "discord.webhookUrl"),
                        bool(discordJson, "discord.includeInput"));
        JsonObject loggingJson = object(json, "logging");
        PluginConfig.Logging logging = loggingJson == null ? null
                : new PluginConfig.Logging(bool(loggingJson, "logging.console"), bool(loggingJson, "logging.file"));
        JsonObject metricsJson = object(json, "metrics");
        PluginConfig.Metrics metrics = metricsJson == null ? null
                : new PluginConfig.Metrics(integer(metricsJson, "metrics.bstatsPluginId"));

        Map<String, String> dictionary = null;
        JsonObject dictionaryJson = object(json, "dictionary");
        if (dictionaryJson != null) {
            // LinkedHashMap keeps the entries in the order they appear in the file.
            dictionary = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : dictionaryJson.entrySet()) {
                // Each value must be a string or null, and a null value is stored as null. The
                // error names only "dictionary", not the key.
                dictionary.put(entry.getKey(), text(entry.getValue(), "dictionary"));
            }
        }
        List<String> exceptions = strings(json, "exceptions");
        List<String> blockedLocales = strings(json, "blockedLocales");

        // Without the ipBlocking key, the eight-argument constructor is used. With the key present
        // but null, object returns null and that null goes to the nine-argument constructor.
        if (!json.has("ipBlocking")) {
            return new PluginConfig(messages, dictionary, exceptions, blockedLocales, commands, discord,
                    logging, metrics);
        }
        JsonObject ipJson = object(json, "ipBlocking");
        PluginConfig.IpBlocking ipBlocking = ipJson == null ? null
                : new PluginConfig.IpBlocking(bool(ipJson, "ipBlocking.enabled"),
                        strings(ipJson, "ipBlocking.allowlist"));
        return new PluginConfig(messages, dictionary, exceptions, blockedLocales, commands, discord,
                logging, metrics, ipBlocking);
    }

    /**
     * The last part of a dotted name is the key; a missing or null value gives null.
     */
    private static JsonElement value(JsonObject json, String name) {
        // For "messages.localeKick" this looks up "localeKick". A name with no dot, such as
        // "messages", gives lastIndexOf -1, so substring(0) uses the whole name.
        JsonElement value = json.get(name.substring(name.lastIndexOf('.') + 1));
        return value == null || value.isJsonNull() ? null : value;
    }

    private static JsonObject object(JsonObject json, String name) throws ConfigException {
        JsonElement value = value(json, name);
        // A null value passes, so each caller decides whether a missing section is allowed.
        if (value != null && !value.isJsonObject()) {
            throw new ConfigException(name + " must be a JSON object");
        }
        return value == null ? null : value.getAsJsonObject();
    }

    private static String string(JsonObject json, String name) throws ConfigException {
        return text(value(json, name), name);
    }

    private static String text(JsonElement value, String name) throws ConfigException {
        // value already maps JSON null to Java null. This check also covers dictionary values,
        // which load passes in directly.
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // Numbers and booleans are rejected rather than converted; a 5 given for a message string
        // fails.
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new ConfigException(name + " must be a string");
        }
        return value.getAsString();
    }

    private static boolean bool(JsonObject json, String name) throws ConfigException {
        JsonElement value = value(json, name);
        // Unlike string, a missing or null value is an error here, since a primitive boolean
        // cannot be absent.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new ConfigException(name + " must be true or false");
        }
        return value.getAsBoolean();
    }

    private static int integer(JsonObject json, String name) throws ConfigException {
        JsonElement value = value(json, name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new ConfigException(name + " must be a whole number");
        }
        JsonPrimitive number = value.getAsJsonPrimitive();
        try {
            // Going through BigDecimal on the literal text accepts 32.0 but rejects 1.5. It also
            // rejects values outside the int range, which intValueExact reports as an
            // ArithmeticException.
            return new java.math.BigDecimal(number.getAsString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new ConfigException(name + " must be a whole number", exception);
        }
    }

    private static List<String> strings(JsonObject json, String name) throws ConfigException {
        JsonElement value = value(json, name);
        // A missing list gives null while an empty array gives an empty list, so ConfigValidator
        // can tell them apart.
        if (value == null) {
            return null;
        }
        if (!value.isJsonArray()) {
            throw new ConfigException(name + " must be a list of strings");
        }
        List<String> result = new ArrayList<>();
        for (JsonElement element : value.getAsJsonArray()) {
            // One non-string element rejects the whole list; ["ru_ru", 1] fails.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new ConfigException(name + " must be a list of strings");
            }
            result.add(element.getAsString());
        }
        return result;
    }
}
