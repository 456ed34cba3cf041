/*
 * Fills a violation message template by literal replacement of the {player}, {uuid}, {action},
 * {matches}, {locale} and {country} placeholders.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.StringJoiner;

/**
 * Renders violation message templates. It does not perform translation or color conversion.
 */
public final class MessageFormatter {
	private MessageFormatter() {
	}

	public static String render(String template, Violation violation) {
		// The steps run in order on the running result, so a player name containing "{matches}" is
		// itself replaced later. {locale} and {country} become empty unless the action is of that
		// kind.
		return template
				.replace("{player}", violation.player().name())
				.replace("{uuid}", violation.player().uuid().toString())
				.replace("{action}", violation.action().id())
				.replace("{matches}", formatMatches(violation))
				.replace("{locale}", violation.action() == ActionType.LOCALE
						? safeInline(violation.input()) : "")
				.replace("{country}", violation.action() == ActionType.IP_COUNTRY
						? safeInline(violation.input()) : "");
	}

	public static String formatMatches(Violation violation) {
		// Locale and country violations report their cleaned input. Other actions list each match
		// as "blocked → replacement", comma-separated, and give empty text when there are no
		// matches.
		if (violation.action() == ActionType.LOCALE || violation.action() == ActionType.IP_COUNTRY) {
			return safeInline(violation.input());
		}
		StringJoiner joiner = new StringJoiner(", ");
		for (FilterMatch match : violation.matches()) {
			joiner.add(match.blockedText() + " → " + match.ukrainianReplacement());
		}
		return joiner.toString();
	}

	private static String safeInline(String value) {
		// Keeps at most 128 code points and swaps each ISO control character, such as a newline,
		// for a space so the value stays on one line.
		StringBuilder result = new StringBuilder(Math.min(value.length(), 128));
		value.codePoints().limit(128).forEach(codePoint -> {
			if (Character.isISOControl(codePoint)) {
				result.append(' ');
			} else {
				result.appendCodePoint(codePoint);
			}
		});
		return result.toString();
	}
}
