/*
 * Keeps a fixed three-entry replacement dictionary active under any configured one. mergeWith
 * starts from the fixed entries and lets configured keys override them. isNeutralizedBy runs a
 * filter over only the fixed entries, with no exceptions, and reports whether the input hits any
 * of them.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Protection values that remain active even when a server publishes a smaller editable dictionary.
 */
final class MandatoryPolicy {
	private static final Map<String, String> DICTIONARY = createDictionary();

	private MandatoryPolicy() {
	}

	static Map<String, String> dictionary() {
		return DICTIONARY;
	}

	static Map<String, String> mergeWith(Map<String, String> configured) {
		TextNormalizer normalizer = new TextNormalizer();
		Map<String, String> merged = new LinkedHashMap<String, String>(DICTIONARY);
		for (Map.Entry<String, String> entry : configured.entrySet()) {
			final String normalized = normalizer.normalize(entry.getKey());
			// Removal compares TextNormalizer output, so a configured key that normalizes like a
			// fixed key, or like an earlier configured key, replaces that key rather than sitting
			// beside it. The later spelling and value win.
			merged.keySet().removeIf(key -> normalizer.normalize(key).equals(normalized));
			merged.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableMap(merged);
	}

	static boolean isNeutralizedBy(String input) {
		return new TextFilter(DICTIONARY, Collections.emptyList()).inspect(input).blocked();
	}

	private static Map<String, String> createDictionary() {
		Map<String, String> dictionary = new LinkedHashMap<String, String>();
		dictionary.put("привет", "привіт");
		dictionary.put("русский", "російський");
		dictionary.put("россия", "Росія");
		return Collections.unmodifiableMap(dictionary);
	}
}
