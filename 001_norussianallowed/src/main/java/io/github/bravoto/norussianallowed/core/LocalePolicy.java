/*
 * Decides whether a client locale is on a configured block list. Both sides are stripped, have '-'
 * turned into '_' and are lower-cased before comparing.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Locale policy with support for exact entries and trailing wildcards.
 */
public final class LocalePolicy {
	private final List<String> blockedLocales;

	public LocalePolicy(List<String> blockedLocales) {
		// The set drops entries that normalize alike, such as "RU-ru" and "ru_RU", and keeps
		// first-seen order.
		LinkedHashSet<String> normalized = new LinkedHashSet<String>();
		for (String locale : blockedLocales) {
			normalized.add(normalize(locale));
		}
		this.blockedLocales = Collections.unmodifiableList(new ArrayList<String>(normalized));
	}

	public boolean isBlocked(String locale) {
		String normalized = normalize(locale);
		for (String blocked : blockedLocales) {
			// A trailing '*' matches by prefix, so "ru*" blocks "ru_ru" and also "rus".
			if (blocked.endsWith("*")) {
				if (normalized.startsWith(blocked.substring(0, blocked.length() - 1))) {
					return true;
				}
			} else if (blocked.equals(normalized)) {
				return true;
			}
		}
		return false;
	}

	static String normalize(String locale) {
		return locale == null ? "" : CoreStrings.strip(locale).replace('-', '_').toLowerCase(Locale.ROOT);
	}
}
