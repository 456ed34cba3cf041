/*
 * Builds a comparison key from text. NFKC comes first, then combining marks and format characters
 * are dropped and whitespace runs become single spaces, with leading and trailing whitespace
 * removed. The listed Latin letters are replaced with Cyrillic look-alikes and the whole result is
 * lowercased with Locale.ROOT. Example: "  Hello\tWorld " becomes "неllо wоrld": H, e and o map to
 * Cyrillic, while l, W, r and d stay Latin and W is lowercased.
 */
package io.github.bravoto.norussianallowed.core;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Deterministically folds common Latin confusables, compatibility forms, and whitespace into a
 * Cyrillic comparison key.
 */
public final class TextNormalizer {
    public String normalize(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        String unicodeNormalized = Normalizer.normalize(input, Normalizer.Form.NFKC);
        StringBuilder result = new StringBuilder(unicodeNormalized.length());
        // Starting as true drops any leading whitespace.
        boolean previousWhitespace = true;
        for (int offset = 0; offset < unicodeNormalized.length();) {
            int codePoint = unicodeNormalized.codePointAt(offset);
            offset += Character.charCount(codePoint);
            int type = Character.getType(codePoint);
            // NFKC has already recomposed letters such as "й", so only marks that did not combine
            // are removed here.
            if (type == Character.NON_SPACING_MARK || type == Character.FORMAT
                    || type == Character.ENCLOSING_MARK) {
                continue;
            }
            if (Character.isWhitespace(codePoint)) {
                if (!previousWhitespace) {
                    result.append(' ');
                    previousWhitespace = true;
                }
            } else {
                result.appendCodePoint(mapConfusable(codePoint));
                previousWhitespace = false;
            }
        }
        int length = result.length();
        // Runs are collapsed, so at most one trailing space can remain.
        if (length > 0 && result.charAt(length - 1) == ' ') {
            result.setLength(length - 1);
        }
        // Lowercasing comes after mapping, so unmapped Latin letters such as 'W' end up as
        // lowercase Latin.
        return result.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns lowercase Cyrillic code points. Lowercase b, h and t are not listed, so "b" stays
     * Latin while "B" becomes Cyrillic "в".
     */
    private static int mapConfusable(int codePoint) {
        switch (codePoint) {
            case 'A':
            case 'a':
                return '\u0430';
            case 'B':
                return '\u0432';
            case 'C':
            case 'c':
                return '\u0441';
            case 'E':
            case 'e':
                return '\u0435';
            case 'H':
                return '\u043d';
            case 'K':
            case 'k':
                return '\u043a';
            case 'M':
            case 'm':
                return '\u043c';
            case 'O':
            case 'o':
                return '\u043e';
            case 'P':
            case 'p':
                return '\u0440';
            case 'T':
                return '\u0442';
            case 'X':
            case 'x':
                return '\u0445';
            case 'Y':
            case 'y':
                return '\u0443';
            default:
                return codePoint;
        }
    }
}
