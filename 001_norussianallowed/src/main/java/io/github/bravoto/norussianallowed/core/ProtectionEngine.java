/*
 * Builds a text filter, a locale policy and an IP policy once from a configuration, and answers
 * each query by delegating to one of them. The text filter's dictionary is the configured one
 * merged over MandatoryPolicy's fixed entries. The fields are final, so a changed configuration
 * needs a new engine.
 */
package io.github.bravoto.norussianallowed.core;

import java.net.InetAddress;

/**
 * Combines the text, locale and IP policies without depending on a server platform.
 */
public final class ProtectionEngine {
	private final TextFilter textFilter;
	private final LocalePolicy localePolicy;
	private final RussianIpPolicy ipPolicy;

	public ProtectionEngine(PluginConfig config) {
		this.textFilter = new TextFilter(
				MandatoryPolicy.mergeWith(config.dictionary()),
				config.exceptions());
		this.localePolicy = new LocalePolicy(config.blockedLocales());
		this.ipPolicy = new RussianIpPolicy(config.ipBlocking());
	}

	public FilterResult inspectText(String input) {
		return textFilter.inspect(input);
	}

	public boolean isBlockedLocale(String locale) {
		return localePolicy.isBlocked(locale);
	}

	public boolean isBlockedIp(InetAddress address) {
		return ipPolicy.isBlocked(address);
	}
}
