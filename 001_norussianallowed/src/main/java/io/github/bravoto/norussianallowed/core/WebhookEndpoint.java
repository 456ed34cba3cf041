/*
 * Checks a configured Discord webhook URL string and returns it as a URI. It throws
 * ConfigException with a specific message at the first check that fails. The checks run in this
 * order: empty, length, URI syntax, HTTPS scheme and allowed host, no extra URI parts or port, and
 * finally the path shape.
 */
package io.github.bravoto.norussianallowed.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class WebhookEndpoint {

    /**
     * The host must equal one of these names exactly after lowercasing. A subdomain not listed
     * here, such as one under discord.com, is rejected.
     */
    private static final Set<String> ALLOWED_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "discord.com",
            "canary.discord.com",
            "ptb.discord.com",
            "discordapp.com")));

    /**
     * The path is /api, an optional version such as /v10, then /webhooks/, an id of 5 to 32
     * digits, and a token of 20 to 256 letters, digits, dots, underscores or hyphens.
     */
    private static final Pattern PATH = Pattern.compile(
            "^/api(?:/v[0-9]+)?/webhooks/[0-9]{5,32}/[A-Za-z0-9._-]{20,256}$");

    private WebhookEndpoint() {
    }

    public static URI parse(String value) throws ConfigException {
        if (CoreStrings.isBlank(value)) {
            throw new ConfigException("The Discord webhook URL is empty");
        }

        // The 2048 limit is measured on the unstripped value, so surrounding whitespace counts
        // toward it.
        if (value.length() > 2048) {
            throw new ConfigException("The Discord webhook URL is too long");
        }

        URI uri;
        try {
            uri = new URI(CoreStrings.strip(value));
        } catch (URISyntaxException exception) {
            throw new ConfigException("The Discord webhook URL is not a valid URI", exception);
        }

        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || host == null
                || !ALLOWED_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
            throw new ConfigException("Only official HTTPS Discord webhook URLs are accepted");
        }

        // getPort returns -1 when no port is written, so only a missing port or an explicit 443
        // passes.
        if (uri.getUserInfo() != null
                || uri.getFragment() != null
                || uri.getQuery() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) {
            throw new ConfigException("The Discord webhook URL contains unsupported URI components");
        }

        if (!PATH.matcher(uri.getPath()).matches()) {
            throw new ConfigException("The Discord webhook URL path is invalid");
        }

        return uri;
    }
}
