/*
 * Immutable record of one blocked action: when it happened, which player, which action type, the
 * filter matches, the raw input text, and the platform name and version. Required fields are
 * null-checked when the object is built. The optional strings are replaced with defaults, so
 * equals, hashCode and toString never see a null field. Equality covers all seven fields, and
 * toString prints every field except the input text.
 */
package io.github.bravoto.norussianallowed.core;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public final class Violation {

    private final Instant occurredAt;
    private final PlayerIdentity player;
    private final ActionType action;
    private final List<FilterMatch> matches;
    private final String input;
    private final String platform;
    private final String platformVersion;

    public Violation(
            Instant occurredAt,
            PlayerIdentity player,
            ActionType action,
            List<FilterMatch> matches,
            String input,
            String platform,
            String platformVersion) {
        // Each of the three required fields fails at once with a NullPointerException that names
        // the missing field.
        this.occurredAt = Objects.requireNonNull(occurredAt, "occurredAt");
        this.player = Objects.requireNonNull(player, "player");
        this.action = Objects.requireNonNull(action, "action");
        // The matches list is converted by CoreCollections.immutableList, which is also given the
        // field name.
        this.matches = CoreCollections.immutableList(matches, "matches");
        // A null input is stored as the empty string, so input.equals in equals cannot throw.
        this.input = input == null ? "" : input;
        // A null platform name or version is stored as "unknown" rather than left null.
        this.platform = platform == null ? "unknown" : platform;
        this.platformVersion = platformVersion == null ? "unknown" : platformVersion;
    }

    public Instant occurredAt() {
        return this.occurredAt;
    }

    public PlayerIdentity player() {
        return this.player;
    }

    public ActionType action() {
        return this.action;
    }

    public List<FilterMatch> matches() {
        return this.matches;
    }

    public String input() {
        return this.input;
    }

    public String platform() {
        return this.platform;
    }

    public String platformVersion() {
        return this.platformVersion;
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }

        if (!(value instanceof Violation)) {
            return false;
        }

        Violation other = (Violation) value;
        // The action is compared by reference. Every other field is compared with equals, so two
        // violations built from equal values at the same instant are equal.
        return this.occurredAt.equals(other.occurredAt)
                && this.player.equals(other.player)
                && this.action == other.action
                && this.matches.equals(other.matches)
                && this.input.equals(other.input)
                && this.platform.equals(other.platform)
                && this.platformVersion.equals(other.platformVersion);
    }

    @Override
    public int hashCode() {
        // The hash uses the same seven fields as equals, so equal violations hash alike.
        return Objects.hash(
                this.occurredAt,
                this.player,
                this.action,
                this.matches,
                this.input,
                this.platform,
                this.platformVersion);
    }

    @Override
    public String toString() {
        // The input is written as <redacted>, so printing or logging a violation does not reveal
        // what the player typed.
        return "Violation["
                + "occurredAt=" + this.occurredAt + ", "
                + "player=" + this.player + ", "
                + "action=" + this.action + ", "
                + "matches=" + this.matches + ", "
                + "input=<redacted>, "
                + "platform=" + this.platform + ", "
                + "platformVersion=" + this.platformVersion
                + ']';
    }
}
