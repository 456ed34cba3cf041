package io.github.bravoto.norussianallowed.core;

/**
 * A configuration that cannot be read, parsed or accepted.
 */
public final class ConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
