/*
 * Holds the matches one text inspection found. The result counts as blocked exactly when that list
 * is non-empty, and equality, hashing and printing depend on the list alone.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.Collections;
import java.util.List;

/**
 * Complete result returned by the text filter.
 */
public final class FilterResult {
	/**
	 * One shared no-match result handed out by allowed(); its blocked() is always false.
	 */
	private static final FilterResult ALLOWED = new FilterResult(Collections.<FilterMatch>emptyList());

	private final List<FilterMatch> matches;

	public FilterResult(List<FilterMatch> matches) {
		this.matches = CoreCollections.immutableList(matches, "matches");
	}

	public List<FilterMatch> matches() {
		return matches;
	}

	public static FilterResult allowed() {
		return ALLOWED;
	}

	public boolean blocked() {
		return !matches.isEmpty();
	}

	@Override
	public boolean equals(Object value) {
		return this == value
				|| value instanceof FilterResult && this.matches.equals(((FilterResult) value).matches);
	}

	@Override
	public int hashCode() {
		return matches.hashCode();
	}

	@Override
	public String toString() {
		return "FilterResult[matches=" + matches + ']';
	}
}
