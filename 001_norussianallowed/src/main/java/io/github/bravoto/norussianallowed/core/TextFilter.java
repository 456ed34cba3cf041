/*
 * Normalizes the dictionary keys and exceptions once, when the filter is built, and sorts the
 * entries by normalized length, longest first. inspect blocks input that is too large or too
 * costly to scan with a fixed match, and otherwise normalizes the input. It then collects the
 * word-bounded spans where exceptions occur. For each entry it looks for the first word-bounded
 * occurrence not fully covered by an exception span. The hits are ordered by position and reduced
 * to one per normalized term.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detects configured substrings in normalized text while honoring configured safe exceptions.
 */
public final class TextFilter {
    /**
     * Input longer than this many UTF-16 units is blocked with the oversized match without being
     * normalized or scanned.
     */
    private static final int MAX_INPUT_CHARACTERS = 131_072;
    /**
     * Once this many exception spans are collected, the remaining exceptions and occurrences are
     * not searched.
     */
    private static final int MAX_EXCEPTION_SPANS = 4_096;
    /**
     * Budget for input length times patternCharacterCount; with 1,000 pattern characters, any
     * input over 32,000 characters gets the complexity match.
     */
    private static final long MAX_SCAN_WORK_UNITS = 32_000_000L;
    private static final FilterMatch OVERSIZED_INPUT_MATCH = new FilterMatch(
            "надмірно довгий текст", "скоротіть текст");
    private static final FilterMatch COMPLEX_INPUT_MATCH = new FilterMatch(
            "надмірно складний текст", "скоротіть текст");

    private final TextNormalizer normalizer;
    private final List<Entry> entries;
    private final List<String> exceptions;
    /**
     * Sum of the normalized lengths of every entry and exception, used as a per-character cost
     * estimate.
     */
    private final int patternCharacterCount;

    public TextFilter(Map<String, String> dictionary, List<String> exceptions) {
        this(new TextNormalizer(), dictionary, exceptions);
    }

    TextFilter(TextNormalizer normalizer, Map<String, String> dictionary,
            List<String> exceptions) {
        this.normalizer = normalizer;
        List<Entry> preparedEntries = new ArrayList<>();
        for (Map.Entry<String, String> entry : dictionary.entrySet()) {
            // Matching uses the normalized key, but the original key and its value are kept for
            // reporting.
            preparedEntries.add(new Entry(entry.getKey(), entry.getValue(),
                    normalizer.normalize(entry.getKey())));
        }
        // List.sort is stable, so when two hits share a position after the later sort by index,
        // the longer term is reported first.
        preparedEntries.sort(Comparator.comparingInt((Entry entry) ->
                entry.normalized().length()).reversed());
        this.entries = java.util.Collections.unmodifiableList(preparedEntries);

        // Exceptions that normalize to the same string are kept once, in first-seen order.
        Set<String> normalizedExceptions = new LinkedHashSet<>();
        for (String exception : exceptions) {
            normalizedExceptions.add(normalizer.normalize(exception));
        }
        this.exceptions = java.util.Collections.unmodifiableList(
                new ArrayList<>(normalizedExceptions));
        int characterCount = 0;
        for (Entry entry : entries) {
            characterCount += entry.normalized().length();
        }
        for (String exception : this.exceptions) {
            characterCount += exception.length();
        }
        this.patternCharacterCount = characterCount;
    }

    public FilterResult inspect(String input) {
        // A null input skips both limits, normalizes to "" and is allowed.
        if (input != null && input.length() > MAX_INPUT_CHARACTERS) {
            return new FilterResult(
                    java.util.Collections.singletonList(OVERSIZED_INPUT_MATCH));
        }
        // The long cast keeps the product from overflowing int, which it would for 131,072
        // characters times more than about 16,000 pattern characters.
        if (input != null && (long) input.length() * patternCharacterCount > MAX_SCAN_WORK_UNITS) {
            return new FilterResult(java.util.Collections.singletonList(COMPLEX_INPUT_MATCH));
        }
        String normalized = normalizer.normalize(input);
        // Covers input made only of whitespace, dropped marks or format characters.
        if (normalized.isEmpty()) {
            return FilterResult.allowed();
        }
        List<Span> exceptionSpans = findExceptionSpans(normalized);
        List<FoundMatch> found = new ArrayList<>();
        for (Entry entry : entries) {
            int fromIndex = 0;
            while (fromIndex <= normalized.length() - entry.normalized().length()) {
                int index = normalized.indexOf(entry.normalized(), fromIndex);
                if (index < 0) {
                    break;
                }
                int end = index + entry.normalized().length();
                // Each entry contributes at most one hit: its first occurrence that has word
                // boundaries and is not inside an exception span.
                if (hasWordBoundaries(normalized, index, end)
                        && !isCoveredByException(index, end, exceptionSpans)) {
                    found.add(new FoundMatch(index, entry));
                    break;
                }
                // Searching resumes at the end of a rejected occurrence, so overlapping
                // occurrences that start inside it are not tried; index + 1 guarantees progress.
                fromIndex = Math.max(end, index + 1);
            }
        }
        if (found.isEmpty()) {
            return FilterResult.allowed();
        }
        found.sort(Comparator.comparingInt(match -> ((FoundMatch) match).index()));
        Set<String> emittedTerms = new LinkedHashSet<>();
        List<FilterMatch> matches = new ArrayList<>();
        for (FoundMatch foundMatch : found) {
            Entry entry = foundMatch.entry();
            // Entries whose keys normalize to the same term are reported once, using the earliest
            // hit: Latin "ok" and Cyrillic "ок" both become "ок".
            if (emittedTerms.add(entry.normalized())) {
                matches.add(new FilterMatch(entry.original(), entry.replacement()));
            }
        }
        return new FilterResult(matches);
    }

    /**
     * Exception occurrences count only with word boundaries and are searched without overlap, like
     * dictionary terms.
     */
    private List<Span> findExceptionSpans(String normalized) {
        if (exceptions.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        List<Span> spans = new ArrayList<>();
        for (String exception : exceptions) {
            int fromIndex = 0;
            while (fromIndex <= normalized.length() - exception.length()) {
                int index = normalized.indexOf(exception, fromIndex);
                if (index < 0) {
                    break;
                }
                int end = index + exception.length();
                if (hasWordBoundaries(normalized, index, end)) {
                    spans.add(new Span(index, end));
                    if (spans.size() >= MAX_EXCEPTION_SPANS) {
                        return removeDominatedSpans(spans);
                    }
                }
                fromIndex = Math.max(end, index + 1);
            }
        }
        return removeDominatedSpans(spans);
    }

    /**
     * Finds the last span starting at or before the match start, and counts the match as covered
     * when that span also ends at or after the match end. This works because removeDominatedSpans
     * leaves spans whose starts and ends both strictly increase. Example: with spans [0,5) and
     * [3,9), a match [4,8) picks [3,9) and is covered.
     */
    private static boolean isCoveredByException(int start, int end, List<Span> exceptions) {
        int low = 0;
        int high = exceptions.size() - 1;
        int candidate = -1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (exceptions.get(middle).start() <= start) {
                candidate = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return candidate >= 0 && exceptions.get(candidate).end() >= end;
    }

    /**
     * Sorts by start, breaking ties by the longer span, and keeps a span only if it ends past
     * every span kept so far. Example: [0,10), [2,5), [3,12) keep [0,10) and [3,12) and drop
     * [2,5), which lies inside [0,10).
     */
    private static List<Span> removeDominatedSpans(List<Span> spans) {
        if (spans.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        spans.sort(Comparator.comparingInt((Span span) -> span.start())
                .thenComparing(Comparator.comparingInt((Span span) -> span.end()).reversed()));
        List<Span> retained = new ArrayList<>();
        int greatestEnd = -1;
        for (Span span : spans) {
            if (span.end() > greatestEnd) {
                retained.add(span);
                greatestEnd = span.end();
            }
        }
        return java.util.Collections.unmodifiableList(new ArrayList<>(retained));
    }

    /**
     * Rejects a match only when a word character on the inside edge meets a word character on the
     * outside. "кот" inside "котик" fails because "т" is followed by "и"; a term starting or
     * ending in punctuation can still match inside a word.
     */
    private static boolean hasWordBoundaries(String value, int start, int end) {
        if (start > 0) {
            int first = value.codePointAt(start);
            int previous = value.codePointBefore(start);
            if (isWordCharacter(first) && isWordCharacter(previous)) {
                return false;
            }
        }
        if (end < value.length()) {
            int last = value.codePointBefore(end);
            int next = value.codePointAt(end);
            if (isWordCharacter(last) && isWordCharacter(next)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses Unicode letters and digits, so Cyrillic and Latin letters both count, plus underscore.
     */
    private static boolean isWordCharacter(int codePoint) {
        return Character.isLetterOrDigit(codePoint) || codePoint == '_';
    }

    private static final class Entry {
        private final String original;
        private final String replacement;
        private final String normalized;

        private Entry(String original, String replacement, String normalized) {
            this.original = original;
            this.replacement = replacement;
            this.normalized = normalized;
        }

        private String original() { return original; }
        private String replacement() { return replacement; }
        private String normalized() { return normalized; }
    }

    /**
     * Half-open interval [start, end) over the normalized string.
     */
    private static final class Span {
        private final int start;
        private final int end;

        private Span(int start, int end) {
            this.start = start;
            this.end = end;
        }

        private int start() { return start; }
        private int end() { return end; }
    }

    private static final class FoundMatch {
        private final int index;
        private final Entry entry;

        private FoundMatch(int index, Entry entry) {
            this.index = index;
            this.entry = entry;
        }

        private int index() { return index; }
        private Entry entry() { return entry; }
    }
}
