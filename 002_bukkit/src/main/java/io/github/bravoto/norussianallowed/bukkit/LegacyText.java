/*
 * Translates &-style color codes into the section-sign form used by legacy chat text.
 */
package io.github.bravoto.norussianallowed.bukkit;

final class LegacyText {
    private static final char COLOR_MARKER = '\u00a7';
    private static final String COLOR_CODES = "0123456789abcdefklmnorx";

    private LegacyText() {
    }

    static String colorize(String input) {
        if (input == null || input.indexOf('&') < 0) {
            return input == null ? "" : input;
        }
        char[] characters = input.toCharArray();
        // Stops before the last character, so a trailing & is kept. For example "&aHi" becomes
        // "§aHi", while "&zx" stays unchanged because z is not a code.
        for (int index = 0; index + 1 < characters.length; index++) {
            if (characters[index] == '&'
                    && COLOR_CODES
                    .indexOf(Character.toLowerCase(characters[index + 1])) >= 0) {
                characters[index] = COLOR_MARKER;
            }
        }
        return new String(characters);
    }
}
