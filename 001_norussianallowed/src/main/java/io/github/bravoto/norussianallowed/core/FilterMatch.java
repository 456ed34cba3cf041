/*
 * An immutable pair of the blocked text found in input and its Ukrainian replacement. The
 * constructor rejects null for either field, which lets equals compare the fields with
 * String.equals directly.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.Objects;

public final class FilterMatch {
    private final String blockedText;
    private final String ukrainianReplacement;

    /**
     * A null argument throws NullPointerException whose message is the field's name.
     */
    public FilterMatch(String blockedText, String ukrainianReplacement) {
        this.blockedText = Objects.requireNonNull(blockedText, "blockedText");
        this.ukrainianReplacement = Objects.requireNonNull(ukrainianReplacement, "ukrainianReplacement");
    }

    public String blockedText() {
        return blockedText;
    }

    public String ukrainianReplacement() {
        return ukrainianReplacement;
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (!(value instanceof FilterMatch)) {
            return false;
        }
        final FilterMatch other = (FilterMatch) value;
        return blockedText.equals(other.blockedText)
                && ukrainianReplacement.equals(other.ukrainianReplacement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blockedText, ukrainianReplacement);
    }

    @Override
    public String toString() {
        return "FilterMatch[blockedText=" + blockedText
                + ", ukrainianReplacement=" + ukrainianReplacement + ']';
    }
}
