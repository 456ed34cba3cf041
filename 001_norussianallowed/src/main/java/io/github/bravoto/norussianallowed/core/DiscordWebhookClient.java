/*
 * Turns a Violation into a Discord webhook JSON body with one embed and POSTs it over HTTPS,
 * returning the raw HTTP status code. payload builds the body and can be called on its own. send
 * encodes the body, sends it with fixed timeouts and no redirects, then closes the response and
 * the connection. The thread's interrupt flag is checked before and after the blocking call, so an
 * interrupt during the request is reported once it returns.
 */
package io.github.bravoto.norussianallowed.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

final class DiscordWebhookClient {
    /**
     * Field values are capped at 900 code points. The connect and read timeouts are 5 seconds
     * each.
     */
    private static final int MAX_FIELD_LENGTH = 900;
    private static final int REQUEST_TIMEOUT_MILLIS = 5_000;

    private final URI endpoint;
    private final boolean includeInput;
    private final Gson gson = new Gson();

    DiscordWebhookClient(URI endpoint, boolean includeInput) {
        this.endpoint = endpoint;
        this.includeInput = includeInput;
    }

    /**
     * No status check happens here, so 3xx, 4xx and 5xx codes all come back to the caller as plain
     * numbers. isInterrupted does not clear the flag, so the caller still sees the interrupt.
     */
    int send(Violation violation) throws IOException, InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Webhook delivery was interrupted");
        }
        final byte[] body = gson.toJson(payload(violation)).getBytes(StandardCharsets.UTF_8);
        // The endpoint must be an https URI. An http URL would produce a connection that is not
        // HttpsURLConnection, and this cast would throw ClassCastException.
        final HttpsURLConnection connection =
                (HttpsURLConnection) endpoint.toURL().openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(REQUEST_TIMEOUT_MILLIS);
            connection.setReadTimeout(REQUEST_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "NoRussianAllowed/1");
            connection.setDoOutput(true);
            // Fixed-length streaming needs the exact byte count up front, which is why the body is
            // encoded before the connection is opened.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Reading the status code completes the request. The response body is then closed
            // unread before disconnect in the finally block.
            final int statusCode = connection.getResponseCode();
            closeResponse(connection, statusCode);
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Webhook delivery was interrupted");
            }
            return statusCode;
        } finally {
            connection.disconnect();
        }
    }

    JsonObject payload(Violation violation) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("username", "NoRussianAllowed");

        // An empty "parse" list tells Discord not to turn any mention syntax in the embed text
        // into pings.
        final JsonObject allowedMentions = new JsonObject();
        allowedMentions.add("parse", new JsonArray());
        payload.add("allowed_mentions", allowedMentions);

        final JsonObject embed = new JsonObject();
        embed.addProperty("title", "Blocked Minecraft input");
        embed.addProperty("color", 13_840_175);
        embed.addProperty("timestamp", violation.occurredAt().toString());

        final JsonArray fields = new JsonArray();
        addField(fields, "Player", violation.player().name(), true);
        addField(fields, "UUID", violation.player().uuid().toString(), true);
        addField(fields, "Action", violation.action().id(), true);
        addField(fields, "Found", MessageFormatter.formatMatches(violation), false);
        // The Input field is left out for COMMAND actions even when includeInput is true.
        if (includeInput && violation.action() != ActionType.COMMAND) {
            addField(fields, "Input", violation.input(), false);
        }
        addField(fields, "Platform", violation.platform() + " " + violation.platformVersion(), false);
        embed.add("fields", fields);

        final JsonArray embeds = new JsonArray();
        embeds.add(embed);
        payload.add("embeds", embeds);
        return payload;
    }

    /**
     * A null or blank value is shown as "-", because ConfigValidator-style blank values would
     * otherwise leave the field empty. Every value then passes through truncate.
     */
    private static void addField(JsonArray fields, String name, String rawValue, boolean inline) {
        final JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", truncate(CoreStrings.isBlank(rawValue) ? "-" : rawValue));
        field.addProperty("inline", inline);
        fields.add(field);
    }

    /**
     * Counts code points, so a surrogate pair is never split. For example, a 1,000-code-point
     * value keeps its first 899 code points plus "…", totalling exactly 900. The argument must be
     * non-null.
     */
    static String truncate(String value) {
        final int codePointCount = value.codePointCount(0, value.length());
        if (codePointCount <= MAX_FIELD_LENGTH) {
            return value;
        }
        final int end = value.offsetByCodePoints(0, MAX_FIELD_LENGTH - 1);
        return value.substring(0, end) + '\u2026';
    }

    /**
     * Reads the error stream for status 400 and above, and the input stream otherwise. If
     * getInputStream throws, it falls back to the error stream. A null stream means there is
     * nothing to close.
     */
    private static void closeResponse(HttpsURLConnection connection, int statusCode) {
        InputStream response = null;
        try {
            response = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        } catch (IOException ignored) {
            response = connection.getErrorStream();
        }
        if (response != null) {
            try {
                response.close();
            } catch (IOException ignored) {
                // Closing the response is best effort.
            }
        }
    }
}
