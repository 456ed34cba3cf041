/*
 * An immutable verdict on one piece of player input: whether it is blocked, what to tell the
 * player and administrators, which command to run, and the Violation behind it. allowed() and
 * protectionUnavailable() return shared constants. equals and hashCode cover all five fields.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.Objects;

public final class Decision {
    /**
     * Not blocked, with empty strings and a null violation. Because the instance is shared, every
     * allowed() call returns this same object.
     */
    private static final Decision ALLOWED = new Decision(false, "", "", "", null);
    /**
     * Blocks input with fixed player and administrator messages, no command and no violation. It
     * is used as the fallback verdict when protection cannot run.
     */
    private static final Decision PROTECTION_UNAVAILABLE = new Decision(
            true,
            "&cВведення тимчасово заблоковано. Спробуйте ще раз пізніше.",
            "&c[NoRussianAllowed] Захист тимчасово недоступний; введення заблоковано.",
            "",
            null);

    private final boolean blocked;
    private final String playerMessage;
    private final String administratorMessage;
    private final String command;
    private final Violation violation;

    /**
     * Performs no null checks. The violation is null in both shared constants, and equals and
     * hashCode use Objects helpers to cope with that.
     */
    public Decision(
            boolean blocked,
            String playerMessage,
            String administratorMessage,
            String command,
            Violation violation) {
        this.blocked = blocked;
        this.playerMessage = playerMessage;
        this.administratorMessage = administratorMessage;
        this.command = command;
        this.violation = violation;
    }

    public boolean blocked() {
        return blocked;
    }

    public String playerMessage() {
        return playerMessage;
    }

    public String administratorMessage() {
        return administratorMessage;
    }

    public String command() {
        return command;
    }

    public Violation violation() {
        return violation;
    }

    public static Decision allowed() {
        return ALLOWED;
    }

    public static Decision protectionUnavailable() {
        return PROTECTION_UNAVAILABLE;
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (!(value instanceof Decision)) {
            return false;
        }
        final Decision other = (Decision) value;
        return blocked == other.blocked
                && Objects.equals(playerMessage, other.playerMessage)
                && Objects.equals(administratorMessage, other.administratorMessage)
                && Objects.equals(command, other.command)
                && Objects.equals(violation, other.violation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blocked, playerMessage, administratorMessage, command, violation);
    }

    /**
     * The command value never appears in this output. Both messages and the violation are printed
     * in full.
     */
    @Override
    public String toString() {
        return "Decision[blocked=" + blocked
                + ", playerMessage=" + playerMessage
                + ", administratorMessage=" + administratorMessage
                + ", command=<redacted>"
                + ", violation=" + violation + ']';
    }
}
