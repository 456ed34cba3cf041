/*
 * Whitespace helpers that walk strings by code point and use Character.isWhitespace, so a
 * supplementary character is tested as one unit. isBlank accepts null, while strip and
 * stripLeading dereference their argument and throw NullPointerException on null.
 */
package io.github.bravoto.norussianallowed.core;

final class CoreStrings {
    private CoreStrings() {
    }

    /**
     * Returns true for null, empty, or all-whitespace strings, and false at the first code point
     * that is not whitespace.
     */
    static boolean isBlank(String value) {
        if (value == null || value.isEmpty()) {
            return true;
        }
        for (int offset = 0; offset < value.length();) {
            final int codePoint = value.codePointAt(offset);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            offset += Character.charCount(codePoint);
        }
        return true;
    }

    static String strip(String value) {
        return stripTrailing(stripLeading(value));
    }

    static String stripLeading(String value) {
        int offset = 0;
        while (offset < value.length()) {
            final int codePoint = value.codePointAt(offset);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            offset += Character.charCount(codePoint);
        }
        return value.substring(offset);
    }

    /**
     * Walks backward with codePointBefore, so a trailing surrogate pair is removed or kept as a
     * whole.
     */
    private static String stripTrailing(String value) {
        int offset = value.length();
        while (offset > 0) {
            final int codePoint = value.codePointBefore(offset);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            offset -= Character.charCount(codePoint);
        }
        return value.substring(0, offset);
    }
}
