/*
 * Holds every setting as one value tree: a replacement dictionary, exception and locale lists, and
 * nested groups for messages, commands, webhook, logging, metrics and IP blocking. Top-level
 * collections are never null, because null becomes empty, while nested groups are stored as given
 * and may be null. The shorter constructors fill the later parameters with fixed defaults. equals
 * and hashCode compare every field by value, and toString leaves the masking of command text and
 * the webhook address to the nested groups.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.List;
import java.util.Map;

/**
 * Complete, immutable configuration model.
 */
public final class PluginConfig {
	private final Messages messages;
	/**
	 * Insertion-ordered, unmodifiable and never null. ProtectionEngine merges it over
	 * MandatoryPolicy's fixed entries.
	 */
	private final Map<String, String> dictionary;
	private final List<String> exceptions;
	private final List<String> blockedLocales;
	private final Commands commands;
	private final Discord discord;
	private final Logging logging;
	private final Metrics metrics;
	private final IpBlocking ipBlocking;

	public PluginConfig(Messages messages, Map<String, String> dictionary, List<String> exceptions,
			List<String> blockedLocales, Commands commands, Discord discord, Logging logging,
			Metrics metrics) {
		// Callers that omit IP blocking get it disabled with an empty allowlist.
		this(messages, dictionary, exceptions, blockedLocales, commands, discord, logging, metrics,
				new IpBlocking(false, java.util.Collections.<String>emptyList()));
	}

	public PluginConfig(Messages messages, Map<String, String> dictionary, List<String> exceptions,
			List<String> blockedLocales, Commands commands, Discord discord, Logging logging,
			Metrics metrics, IpBlocking ipBlocking) {
		this.messages = messages;
		// Copying into a LinkedHashMap keeps the caller's iteration order and detaches this map
		// from later changes to the caller's map. The unmodifiable wrapper stops edits made
		// through dictionary().
		this.dictionary = dictionary == null
				? java.util.Collections.<String, String>emptyMap()
				: java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<String, String>(dictionary));
		// Both lists pass through CoreCollections.immutableList with a label. Null input skips
		// that call and becomes an empty list.
		this.exceptions = exceptions == null
				? java.util.Collections.<String>emptyList()
				: CoreCollections.immutableList(exceptions, "exceptions");
		this.blockedLocales = blockedLocales == null
				? java.util.Collections.<String>emptyList()
				: CoreCollections.immutableList(blockedLocales, "blockedLocales");
		// The nested groups are kept without null checks, so their accessors can return null.
		this.commands = commands;
		this.discord = discord;
		this.logging = logging;
		this.metrics = metrics;
		this.ipBlocking = ipBlocking;
	}

	public Messages messages() {
		return messages;
	}

	public Map<String, String> dictionary() {
		return dictionary;
	}

	public List<String> exceptions() {
		return exceptions;
	}

	public List<String> blockedLocales() {
		return blockedLocales;
	}

	public Commands commands() {
		return commands;
	}

	public Discord discord() {
		return discord;
	}

	public Logging logging() {
		return logging;
	}

	public Metrics metrics() {
		return metrics;
	}

	public IpBlocking ipBlocking() {
		return ipBlocking;
	}

	@Override
	public boolean equals(Object value) {
		if (this == value) {
			return true;
		} else if (!(value instanceof PluginConfig)) {
			return false;
		}
		PluginConfig other = (PluginConfig) value;
		// The three collections are compared directly because the constructor never leaves them
		// null. The nested groups may be null, so they go through Objects.equals.
		return java.util.Objects.equals(messages, other.messages) && dictionary.equals(other.dictionary)
				&& exceptions.equals(other.exceptions) && blockedLocales.equals(other.blockedLocales)
				&& java.util.Objects.equals(commands, other.commands) && java.util.Objects.equals(discord, other.discord)
				&& java.util.Objects.equals(logging, other.logging) && java.util.Objects.equals(metrics, other.metrics)
				&& java.util.Objects.equals(ipBlocking, other.ipBlocking);
	}

	@Override
	public int hashCode() {
		// Hashing covers the same fields as equals, and Objects.hash accepts null groups, so equal
		// configs hash alike.
		return java.util.Objects.hash(messages, dictionary, exceptions, blockedLocales, commands, discord, logging,
				metrics, ipBlocking);
	}

	@Override
	public String toString() {
		// The dictionary, the lists and the messages print in full. The Commands and Discord
		// groups supply their own redacted forms.
		return "PluginConfig[messages=" + messages + ", dictionary=" + dictionary + ", exceptions=" + exceptions
				+ ", blockedLocales=" + blockedLocales + ", commands=" + commands + ", discord=" + discord
				+ ", logging=" + logging + ", metrics=" + metrics + ", ipBlocking=" + ipBlocking + ']';
	}

	/**
	 * IP blocking switch plus an allowlist of entry strings. The entries are kept as text here and
	 * are not validated.
	 */
	public static final class IpBlocking {
		private final boolean enabled;
		private final List<String> allowlist;

		public IpBlocking(boolean enabled, List<String> allowlist) {
			this.enabled = enabled;
			// A null allowlist becomes empty, so equals and hashCode can use it without a null
			// check.
			this.allowlist = allowlist == null
					? java.util.Collections.<String>emptyList()
					: CoreCollections.immutableList(allowlist, "ip allowlist");
		}

		public boolean enabled() {
			return enabled;
		}

		public List<String> allowlist() {
			return allowlist;
		}

		@Override
		public boolean equals(Object value) {
			return this == value
					|| value instanceof IpBlocking
					&& enabled == ((IpBlocking) value).enabled
					&& allowlist.equals(((IpBlocking) value).allowlist);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(enabled, allowlist);
		}

		@Override
		public String toString() {
			return "IpBlocking[enabled=" + enabled + ", allowlist=" + allowlist + ']';
		}
	}

	/**
	 * Seven message templates, held as given with no null checks. Equality and hashing cover all
	 * seven.
	 */
	public static final class Messages {
		private final String localeKick;
		private final String blockedText;
		private final String administratorNotification;
		private final String reloadSuccess;
		private final String reloadFailure;
		private final String noPermission;
		private final String ipKick;

		public Messages(String localeKick, String blockedText, String administratorNotification,
				String reloadSuccess, String reloadFailure, String noPermission) {
			// The six-argument form supplies a fixed IP kick text, so callers that omit it still
			// get a message.
			this(localeKick, blockedText, administratorNotification, reloadSuccess, reloadFailure,
					noPermission,
					"&cConnection rejected by IP country policy.");
		}

		public Messages(String localeKick, String blockedText, String administratorNotification,
				String reloadSuccess, String reloadFailure, String noPermission, String ipKick) {
			this.localeKick = localeKick;
			this.blockedText = blockedText;
			this.administratorNotification = administratorNotification;
			this.reloadSuccess = reloadSuccess;
			this.reloadFailure = reloadFailure;
			this.noPermission = noPermission;
			this.ipKick = ipKick;
		}

		public String localeKick() {
			return localeKick;
		}

		public String blockedText() {
			return blockedText;
		}

		public String administratorNotification() {
			return administratorNotification;
		}

		public String reloadSuccess() {
			return reloadSuccess;
		}

		public String reloadFailure() {
			return reloadFailure;
		}

		public String noPermission() {
			return noPermission;
		}

		public String ipKick() {
			return ipKick;
		}

		@Override
		public boolean equals(Object value) {
			if (this == value) {
				return true;
			} else if (!(value instanceof Messages)) {
				return false;
			}
			Messages other = (Messages) value;
			return java.util.Objects.equals(localeKick, other.localeKick)
					&& java.util.Objects.equals(blockedText, other.blockedText)
					&& java.util.Objects.equals(administratorNotification, other.administratorNotification)
					&& java.util.Objects.equals(reloadSuccess, other.reloadSuccess)
					&& java.util.Objects.equals(reloadFailure, other.reloadFailure)
					&& java.util.Objects.equals(noPermission, other.noPermission)
					&& java.util.Objects.equals(ipKick, other.ipKick);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(localeKick, blockedText, administratorNotification, reloadSuccess,
					reloadFailure, noPermission, ipKick);
		}

		@Override
		public String toString() {
			return "Messages[localeKick=" + localeKick + ", blockedText=" + blockedText
					+ ", administratorNotification=" + administratorNotification + ", reloadSuccess=" + reloadSuccess
					+ ", reloadFailure=" + reloadFailure + ", noPermission=" + noPermission
					+ ", ipKick=" + ipKick + ']';
		}
	}

	/**
	 * Command text for locale, text and IP violations, each stored exactly as given.
	 */
	public static final class Commands {
		private final String localeViolation;
		private final String textViolation;
		private final String ipViolation;

		public Commands(String localeViolation, String textViolation) {
			// The two-argument form sets the IP command to empty.
			this(localeViolation, textViolation, "");
		}

		public Commands(String localeViolation, String textViolation, String ipViolation) {
			this.localeViolation = localeViolation;
			this.textViolation = textViolation;
			this.ipViolation = ipViolation;
		}

		public String localeViolation() {
			return localeViolation;
		}

		public String textViolation() {
			return textViolation;
		}

		public String ipViolation() {
			return ipViolation;
		}

		@Override
		public boolean equals(Object value) {
			if (this == value) {
				return true;
			} else if (!(value instanceof Commands)) {
				return false;
			}
			Commands other = (Commands) value;
			return java.util.Objects.equals(localeViolation, other.localeViolation)
					&& java.util.Objects.equals(textViolation, other.textViolation)
					&& java.util.Objects.equals(ipViolation, other.ipViolation);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(localeViolation, textViolation, ipViolation);
		}

		/**
		 * Redacts all three values, so printing a whole PluginConfig never shows command text.
		 * equals and hashCode still use the real values.
		 */
		@Override
		public String toString() {
			return "Commands[localeViolation=<redacted>, textViolation=<redacted>, ipViolation=<redacted>]";
		}
	}

	/**
	 * Webhook address plus the includeInput flag. The address is stored as given and compared with
	 * Objects.equals, so null is accepted.
	 */
	public static final class Discord {
		private final String webhookUrl;
		private final boolean includeInput;

		public Discord(String webhookUrl, boolean includeInput) {
			this.webhookUrl = webhookUrl;
			this.includeInput = includeInput;
		}

		public String webhookUrl() {
			return webhookUrl;
		}

		public boolean includeInput() {
			return includeInput;
		}

		@Override
		public boolean equals(Object value) {
			if (this == value) {
				return true;
			} else if (!(value instanceof Discord)) {
				return false;
			}
			Discord other = (Discord) value;
			return includeInput == other.includeInput && java.util.Objects.equals(webhookUrl, other.webhookUrl);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(webhookUrl, includeInput);
		}

		@Override
		public String toString() {
			return "Discord[webhookUrl=<redacted>, includeInput=" + includeInput + ']';
		}
	}

	/**
	 * Two independent flags for console and file logging, compared by value.
	 */
	public static final class Logging {
		private final boolean console;
		private final boolean file;

		public Logging(boolean console, boolean file) {
			this.console = console;
			this.file = file;
		}

		public boolean console() {
			return console;
		}

		public boolean file() {
			return file;
		}

		@Override
		public boolean equals(Object value) {
			if (this == value) {
				return true;
			} else if (!(value instanceof Logging)) {
				return false;
			}
			Logging other = (Logging) value;
			return console == other.console && file == other.file;
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(console, file);
		}

		@Override
		public String toString() {
			return "Logging[console=" + console + ", file=" + file + ']';
		}
	}

	/**
	 * Wraps a single int id. Equality and hashing use only that number, and no range is checked,
	 * so zero or negative values are stored as they are.
	 */
	public static final class Metrics {
		private final int bstatsPluginId;

		public Metrics(int bstatsPluginId) {
			this.bstatsPluginId = bstatsPluginId;
		}

		public int bstatsPluginId() {
			return bstatsPluginId;
		}

		@Override
		public boolean equals(Object value) {
			return this == value
					|| value instanceof Metrics && bstatsPluginId == ((Metrics) value).bstatsPluginId;
		}

		@Override
		public int hashCode() {
			return Integer.hashCode(bstatsPluginId);
		}

		@Override
		public String toString() {
			return "Metrics[bstatsPluginId=" + bstatsPluginId + ']';
		}
	}
}
