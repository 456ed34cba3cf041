/*
 * Holds a validated config, its ProtectionEngine and its AsyncViolationReporter together as one
 * RuntimeState in an AtomicReference, and each inspect call reads that reference once so a
 * concurrent reload cannot mix parts from two configs. open loads the config, or falls back to
 * DefaultConfig, then builds the first state and reads the platform name and version once. A
 * blocked inspection builds a Violation, renders a Decision from the snapshot's config and passes
 * the violation to the reporter, and a reporter failure cannot change the returned decision.
 * reload and close are synchronized and each closes the reporter of the state it retires. After
 * close, every inspect method and reload throw IllegalStateException.
 */
package io.github.bravoto.norussianallowed.core;

import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe runtime facade used by platform integrations.
 */
public final class ProtectionManager implements AutoCloseable {
    /**
     * Cap on matches copied into a Violation: with 70 matches only the first 64, in the engine's
     * order, are kept.
     */
    private static final int MAX_REPORTED_MATCHES = 64;

    private final ConfigRepository repository;
    private final PlatformBridge bridge;
    private final String platformName;
    private final String platformVersion;
    /**
     * Replaced as a whole by reload, so a reader never pairs one config with another config's
     * engine or reporter.
     */
    private final AtomicReference<RuntimeState> state;
    /**
     * Set only by close and checked by ensureOpen.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private ProtectionManager(ConfigRepository repository, PlatformBridge bridge,
            String platformName, String platformVersion, RuntimeState initialState) {
        this.repository = repository;
        this.bridge = bridge;
        this.platformName = platformName;
        this.platformVersion = platformVersion;
        this.state = new AtomicReference<>(initialState);
    }

    /**
     * Opens the runtime, falling back to the built-in configuration when loading fails.
     */
    public static ProtectionManager open(Path dataDirectory, PlatformBridge bridge) {
        Objects.requireNonNull(dataDirectory, "dataDirectory");
        Objects.requireNonNull(bridge, "bridge");
        ConfigRepository repository = new ConfigRepository(dataDirectory);
        PluginConfig config;
        try {
            // Only ConfigException is caught here; any other exception from loading leaves open
            // without a manager.
            config = repository.loadOrCreate();
        } catch (ConfigException exception) {
            safeBridgeWarning(bridge,
                    "Configuration loading failed; built-in mandatory protection remains active: "
                            + exception.getMessage());
            config = DefaultConfig.create();
            // When the repository reports the data directory as not safe, the fallback copy gets
            // file logging switched off before the reporter is built.
            if (!repository.hasSafeDataDirectory()) {
                config = withoutFileLogging(config);
            }
        }
        RuntimeState initialState;
        try {
            // The fallback config is validated too, so a ConfigException at this point means the
            // built-in config fails validation; it becomes an unchecked IllegalStateException and
            // open declares no checked exception.
            initialState = createState(repository, config, bridge);
        } catch (ConfigException exception) {
            throw new IllegalStateException(
                    "The built-in configuration is invalid", exception);
        }
        // Blank values and any RuntimeException or LinkageError from the bridge become "unknown";
        // the values are captured once and reused in every Violation.
        return new ProtectionManager(repository, bridge,
                safeName(bridge::platformName),
                safeName(bridge::platformVersion), initialState);
    }

    /**
     * Inspects text content. Locale and IP policies must use their dedicated methods.
     */
    public Decision inspectText(PlayerIdentity player, ActionType action, String input) {
        ensureOpen();
        // These two actions have their own checks (isBlockedLocale, isBlockedIp) and their own
        // message and command templates; sending them here would run the text engine instead.
        if (action == ActionType.LOCALE || action == ActionType.IP_COUNTRY) {
            throw new IllegalArgumentException(
                    "Access policies must use their dedicated inspection methods");
        }
        // The engine, config and reporter used below all come from this single snapshot, even if
        // reload swaps the state meanwhile.
        RuntimeState snapshot = state.get();
        FilterResult result = snapshot.engine().inspectText(input);
        if (!result.blocked()) {
            return Decision.allowed();
        }
        // The raw input is recorded, not its normalized form.
        Violation violation = violation(player, action, result.matches(), input);
        Decision decision = decision(snapshot.config(), violation, false);
        submitBestEffort(snapshot.reporter(), violation);
        return decision;
    }

    /**
     * Inspects a client locale against the configured blocklist.
     */
    public Decision inspectLocale(PlayerIdentity player, String locale) {
        ensureOpen();
        RuntimeState snapshot = state.get();
        if (!snapshot.engine().isBlockedLocale(locale)) {
            return Decision.allowed();
        }
        // Locale violations carry no matches and record the locale string as their input.
        Violation violation = violation(player, ActionType.LOCALE,
                java.util.Collections.emptyList(), locale);
        Decision decision = decision(snapshot.config(), violation, true);
        submitBestEffort(snapshot.reporter(), violation);
        return decision;
    }

    /**
     * Inspects the client IP address. Configured allowlist entries are evaluated before
     * the bundled Russian IP table.
     */
    public Decision inspectIp(PlayerIdentity player, InetAddress address) {
        ensureOpen();
        RuntimeState snapshot = state.get();
        if (!snapshot.engine().isBlockedIp(address)) {
            return Decision.allowed();
        }
        // IP violations record the literal "RU" as their input, not the address.
        Violation violation = violation(player, ActionType.IP_COUNTRY,
                java.util.Collections.emptyList(), "RU");
        // The locale flag is false here; decision selects the IP templates from the IP_COUNTRY
        // action instead.
        Decision decision = decision(snapshot.config(), violation, false);
        submitBestEffort(snapshot.reporter(), violation);
        return decision;
    }

    /**
     * Reloads the configuration, closes the previous reporter and replaces the runtime; new calls
     * use the new configuration.
     */
    public synchronized void reload() throws ConfigException {
        ensureOpen();
        // Uses load rather than loadOrCreate. A ConfigException from loading or from createState
        // propagates before anything is replaced, so the running state and its reporter stay in
        // use.
        PluginConfig updatedConfig = repository.load();
        RuntimeState updatedState = createState(repository, updatedConfig, bridge);
        RuntimeState previous = state.get();
        // The new state, reporter included, is fully built before the old reporter is closed and
        // the new state is published.
        previous.reporter().close();
        state.set(updatedState);
    }

    /**
     * Unlike the inspect methods it does not call ensureOpen, so it still returns the last config
     * after close.
     */
    public PluginConfig currentConfig() {
        return state.get().config();
    }

    public Path configPath() {
        return repository.configPath();
    }

    private Violation violation(PlayerIdentity player, ActionType action,
            List<FilterMatch> matches, String input) {
        // Up to 64 matches, the caller's list is passed through unchanged; beyond that the first
        // 64 are copied into a new unmodifiable list.
        List<FilterMatch> reportedMatches = matches.size() <= MAX_REPORTED_MATCHES
                ? matches
                : java.util.Collections.unmodifiableList(
                        new ArrayList<>(matches.subList(0, MAX_REPORTED_MATCHES)));
        // The timestamp is taken here, when the block is detected.
        return new Violation(Instant.now(), player, action, reportedMatches,
                input, platformName, platformVersion);
    }

    /**
     * Only RuntimeException and LinkageError are swallowed; other Errors still propagate to the
     * caller.
     */
    private static void submitBestEffort(AsyncViolationReporter reporter, Violation violation) {
        try {
            reporter.submit(violation);
        } catch (RuntimeException | LinkageError ignored) {
            // Reporting failures must not affect the returned decision.
        }
    }

    private static String safeName(PlatformValue supplier) {
        try {
            String value = supplier.get();
            return CoreStrings.isBlank(value) ? "unknown" : value;
        } catch (RuntimeException | LinkageError ignored) {
            return "unknown";
        }
    }

    /**
     * Copies every section unchanged except logging, which keeps the console setting and has its
     * second flag set to false.
     */
    private static PluginConfig withoutFileLogging(PluginConfig config) {
        return new PluginConfig(config.messages(), config.dictionary(), config.exceptions(),
                config.blockedLocales(), config.commands(), config.discord(),
                new PluginConfig.Logging(config.logging().console(), false),
                config.metrics(), config.ipBlocking());
    }

    /**
     * Used on the fallback path of open, where a failing bridge must not stop the fallback config
     * from being applied.
     */
    private static void safeBridgeWarning(PlatformBridge bridge, String message) {
        try {
            bridge.logWarning(message);
        } catch (RuntimeException | LinkageError ignored) {
            // The caller must retain its fallback protection even if logging is unavailable.
        }
    }

    /**
     * The IP_COUNTRY action takes priority, then the locale flag, otherwise the text templates
     * apply; for example inspectLocale passes true with action LOCALE and gets localeKick and
     * localeViolation. The administrator notification uses one template for all three cases, and
     * the Decision is always marked blocked because only blocked inspections call this method.
     */
    private static Decision decision(PluginConfig config, Violation violation, boolean locale) {
        boolean ipCountry = violation.action() == ActionType.IP_COUNTRY;
        String playerTemplate = ipCountry ? config.messages().ipKick()
                : locale ? config.messages().localeKick() : config.messages().blockedText();
        String commandTemplate = ipCountry ? config.commands().ipViolation()
                : locale ? config.commands().localeViolation()
                        : config.commands().textViolation();
        return new Decision(true,
                MessageFormatter.render(playerTemplate, violation),
                MessageFormatter.render(config.messages().administratorNotification(), violation),
                CommandRenderer.render(commandTemplate, violation),
                violation);
    }

    /**
     * Validation runs before the engine and reporter are constructed, so an invalid config never
     * creates a reporter.
     */
    private static RuntimeState createState(ConfigRepository repository,
            PluginConfig config, PlatformBridge bridge) throws ConfigException {
        new ConfigValidator().validate(config);
        return new RuntimeState(config, new ProtectionEngine(config),
                new AsyncViolationReporter(repository.dataDirectory(), config, bridge));
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("ProtectionManager is closed");
        }
    }

    @Override
    public synchronized void close() {
        // compareAndSet makes close idempotent: only the first call closes the reporter, and later
        // calls do nothing.
        if (closed.compareAndSet(false, true)) {
            state.get().reporter().close();
        }
    }

    /**
     * Immutable triple swapped as one unit through the AtomicReference.
     */
    private static final class RuntimeState {
        private final PluginConfig config;
        private final ProtectionEngine engine;
        private final AsyncViolationReporter reporter;

        private RuntimeState(PluginConfig config, ProtectionEngine engine,
                AsyncViolationReporter reporter) {
            this.config = config;
            this.engine = engine;
            this.reporter = reporter;
        }

        private PluginConfig config() { return config; }
        private ProtectionEngine engine() { return engine; }
        private AsyncViolationReporter reporter() { return reporter; }
    }

    /**
     * Lets bridge::platformName and bridge::platformVersion be passed to safeName, which catches
     * their failures.
     */
    @FunctionalInterface
    private interface PlatformValue {
        String get();
    }
}
