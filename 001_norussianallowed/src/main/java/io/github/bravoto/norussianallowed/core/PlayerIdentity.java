/*
 * Immutable pair of a player's UUID and name. Both are required, and equality, hashing and
 * toString use both, so the same UUID with a different name is a different identity.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.Objects;
import java.util.UUID;

/**
 * The player behind a checked action.
 */
public final class PlayerIdentity {
    private final UUID uuid;
    private final String name;

    public PlayerIdentity(UUID uuid, String name) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.name = Objects.requireNonNull(name, "name");
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object value) {
        // Relies on && binding tighter than ||: the same reference, or a PlayerIdentity with an
        // equal uuid and an equal name.
        return this == value
                || value instanceof PlayerIdentity
                && uuid.equals(((PlayerIdentity) value).uuid)
                && name.equals(((PlayerIdentity) value).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name);
    }

    @Override
    public String toString() {
        return "PlayerIdentity[uuid=" + uuid + ", name=" + name + ']';
    }
}
