/*
 * Holds process-wide protection state in static fields and checks player input against a
 * ProtectionManager. configure must run first. start then opens a manager for one server, and stop
 * closes it only when called with that same server instance; lifecycle fields are read and written
 * under the class lock. blockText and blockLocale fail closed: with no manager, or when inspection
 * throws, they return true and schedule the protection-unavailable decision. Player feedback,
 * administrator notices and configured commands are queued onto the server through
 * scheduleFeedback, while a bounded debounce map suppresses repeated identical blocked item
 * renames for one second.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_20_1;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.ConfigException;
import io.github.bravoto.norussianallowed.core.Decision;
import io.github.bravoto.norussianallowed.core.PlatformBridge;
import io.github.bravoto.norussianallowed.core.PlayerIdentity;
import io.github.bravoto.norussianallowed.core.ProtectionManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Server-side protection state and input checks. */
public final class MinecraftProtection {
    /**
     * One second in nanoseconds: a blocked rename repeated with the same player, action and text
     * inside this window is rejected without re-inspection or new feedback.
     */
    private static final long RENAME_DEBOUNCE_NANOS = 1_000_000_000L;
    private static final int MAX_DEBOUNCE_ENTRIES = 4_096;
    /**
     * Maps a rename key to its System.nanoTime expiry; it is concurrent because text checks read
     * and write it without holding the class lock.
     */
    private static final Map<DebounceKey, Long> RENAME_DEBOUNCE = new ConcurrentHashMap<>();
    /**
     * Counts debounce insertions so that pruneDebounceEntries sweeps on every 256th one.
     */
    private static final AtomicInteger DEBOUNCE_INSERTIONS = new AtomicInteger();
    /**
     * Limits the unavailable or failure warning to one log per start; start resets it.
     */
    private static final AtomicBoolean PROTECTION_FAILURE_LOGGED = new AtomicBoolean();

    private static Path dataDirectory;
    private static PlatformBridge bridge;
    private static ProtectionManager manager;
    private static MinecraftServer server;

    private MinecraftProtection() {
    }

    /** Configures the data directory and platform bridge before server startup. */
    public static synchronized void configure(Path directory, PlatformBridge platformBridge) {
        dataDirectory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
        bridge = Objects.requireNonNull(platformBridge, "platformBridge");
    }

    /** Starts the protection manager for the new server instance. */
    public static synchronized void start(MinecraftServer minecraftServer) {
        if (dataDirectory == null || bridge == null) {
            throw new IllegalStateException("MinecraftProtection has not been configured");
        }
        // A second start without a matching stop closes the previous manager before replacing it.
        if (manager != null) {
            manager.close();
        }

        server = Objects.requireNonNull(minecraftServer, "minecraftServer");
        manager = ProtectionManager.open(dataDirectory, bridge);
        PROTECTION_FAILURE_LOGGED.set(false);
        bridge.logInfo("NoRussianAllowed protection is active");
    }

    /** Stops protection and clears state bound to the old server instance. */
    public static synchronized void stop(MinecraftServer minecraftServer) {
        // Reference comparison: a stop for a different server instance, or a repeated stop, leaves
        // the current state untouched.
        if (server != minecraftServer) {
            return;
        }

        server = null;
        // Debounce entries belong to the stopped server, so they are dropped along with the
        // manager.
        RENAME_DEBOUNCE.clear();
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }

    /** Checks a text event; returns true when it must be blocked and schedules feedback. */
    public static boolean blockText(class_3222 player, ActionType action, String text) {
        ProtectionManager activeManager = currentManager();
        if (activeManager == null) {
            return blockUnavailable(player, false, null);
        }

        DebounceKey debounceKey = null;
        if (action == ActionType.ITEM_RENAME) {
            // Null text is keyed as the empty string, so null and empty renames share one debounce
            // entry.
            debounceKey = new DebounceKey(player.method_5667(), action, text == null ? "" : text);
            Long expiresAt = RENAME_DEBOUNCE.get(debounceKey);
            // Raw nanoTime values are compared directly; an expired entry stays in the map until a
            // prune sweep removes it.
            if (expiresAt != null && expiresAt > System.nanoTime()) {
                return true;
            }
        }

        Decision decision;
        try {
            decision = activeManager.inspectText(identity(player), action, text);
        } catch (RuntimeException | LinkageError exception) {
            return blockUnavailable(player, false, exception);
        }
        if (!decision.blocked()) {
            return false;
        }

        if (debounceKey != null) {
            // Only blocked renames are recorded, so allowed renames never enter the map.
            RENAME_DEBOUNCE.put(debounceKey, System.nanoTime() + RENAME_DEBOUNCE_NANOS);
            pruneDebounceEntries();
        }
        scheduleFeedback(player, decision, false);
        return true;
    }

    /** Checks the player's address and client language; blocked players are disconnected. */
    public static boolean blockLocale(class_3222 player, String locale) {
        ProtectionManager activeManager = currentManager();
        if (activeManager == null) {
            return blockUnavailable(player, true, null);
        }

        Decision decision;
        try {
            // The address check runs first; a blocked address disconnects the player without the
            // locale being inspected.
            Decision ipDecision = activeManager.inspectIp(identity(player), remoteAddress(player));
            if (ipDecision.blocked()) {
                scheduleFeedback(player, ipDecision, true);
                return true;
            }
            decision = activeManager.inspectLocale(identity(player), locale);
        } catch (RuntimeException | LinkageError exception) {
            return blockUnavailable(player, true, exception);
        }
        if (!decision.blocked()) {
            return false;
        }

        scheduleFeedback(player, decision, true);
        return true;
    }

    /** Extracts a parsed address for both IPv4 and bracketed IPv6 remote addresses. */
    private static InetAddress remoteAddress(class_3222 player) {
        // For a value like "/a.b.c.d:port", the slash and the port are stripped, leaving
        // "a.b.c.d"; a bracketed form "[x:y::z]:port" becomes "x:y::z".
        String value = player.method_14209();
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (value.charAt(0) == '/') {
            value = value.substring(1);
        }
        if (value.startsWith("[")) {
            int closingBracket = value.indexOf(']');
            // closingBracket > 1 requires at least one character between the brackets; otherwise
            // the bracketed value is passed on unchanged.
            if (closingBracket > 1) {
                value = value.substring(1, closingBracket);
            }
        } else if (value.indexOf('.') >= 0) {
            int portSeparator = value.lastIndexOf(':');
            if (portSeparator > 0) {
                value = value.substring(0, portSeparator);
            }
        }

        try {
            // An IP literal is parsed directly, while a host name would be resolved; any failure
            // returns null.
            return InetAddress.getByName(value);
        } catch (UnknownHostException exception) {
            return null;
        }
    }

    /** Reloads the configuration and returns the message to show. */
    public static ReloadResult reload() {
        ProtectionManager activeManager = currentManager();
        if (activeManager == null) {
            return new ReloadResult(false, "NoRussianAllowed is not active.");
        }

        try {
            activeManager.reload();
            // The success reply text comes from the configuration as read after the reload.
            return new ReloadResult(true, activeManager.currentConfig().messages().reloadSuccess());
        } catch (ConfigException | RuntimeException | LinkageError exception) {
            try {
                bridge.logWarning("Configuration reload was rejected: " + exception.getMessage());
            } catch (RuntimeException | LinkageError ignored) {
                // Logging failures must not break the reload reply.
            }
            // The failure reply is read from whatever configuration the manager reports after the
            // rejected reload.
            return new ReloadResult(false, activeManager.currentConfig().messages().reloadFailure());
        }
    }

    /** Converts a configured message to a native text component. */
    public static class_2561 component(String message) {
        return MinecraftTextComponent.parse(message);
    }

    /** Reads the current manager under the lifecycle lock. */
    private static synchronized ProtectionManager currentManager() {
        return manager;
    }

    private static PlayerIdentity identity(class_3222 player) {
        return new PlayerIdentity(player.method_5667(), player.method_5820());
    }

    /** Blocks input when protection cannot evaluate it; the failure is logged once. */
    private static boolean blockUnavailable(class_3222 player, boolean disconnect, Throwable throwable) {
        PlatformBridge activeBridge;
        synchronized (MinecraftProtection.class) {
            activeBridge = bridge;
        }
        // compareAndSet lets only the first unavailable or failure event since start write a
        // warning.
        if (activeBridge != null && PROTECTION_FAILURE_LOGGED.compareAndSet(false, true)) {
            try {
                if (throwable == null) {
                    activeBridge.logWarning("Protection was unavailable; player input was blocked");
                } else {
                    activeBridge.logWarning("Protection failed while inspecting input; input was blocked", throwable);
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Diagnostics must not undo the fail-closed player-feedback path.
            }
        }
        try {
            scheduleFeedback(player, Decision.protectionUnavailable(), disconnect);
        } catch (RuntimeException | LinkageError ignored) {
            // The input stays blocked even if feedback cannot be scheduled.
        }
        // The result is always true, whether or not logging and feedback succeed.
        return true;
    }

    /** Schedules feedback on the server thread; skipped when no usable server is available. */
    private static void scheduleFeedback(class_3222 player, Decision decision, boolean disconnect) {
        MinecraftServer activeServer;
        synchronized (MinecraftProtection.class) {
            activeServer = server;
        }
        // Feedback is dropped when no server is bound or when activeServer.method_3750() is true.
        if (activeServer == null || activeServer.method_3750()) {
            return;
        }

        // The lambda captures activeServer, so it still runs against that server even if stop
        // clears the field before the task executes.
        activeServer.execute(() -> applyFeedback(activeServer, player, decision, disconnect));
    }

    /** Applies player and administrator feedback on the Minecraft server thread. */
    private static void applyFeedback(
        MinecraftServer activeServer,
        class_3222 player,
        Decision decision,
        boolean disconnect
    ) {
        class_2561 playerMessage = component(decision.playerMessage());
        // The disconnect path sends the message through field_13987 only when that is non-null;
        // the other path delivers it with method_43496.
        if (disconnect) {
            if (player.field_13987 != null) {
                player.field_13987.method_14367(playerMessage);
            }
        } else {
            player.method_43496(playerMessage);
        }

        class_2561 administratorMessage = component(decision.administratorMessage());
        // Each player for whom method_9259(2) holds on their command source receives the
        // administrator message.
        for (class_3222 administrator : activeServer.method_3760().method_14571()) {
            if (administrator.method_5671().method_9259(2)) {
                administrator.method_43496(administratorMessage);
            }
        }

        // A blank command skips execution, and a RuntimeException from the command is logged
        // without undoing the feedback already sent.
        if (!decision.command().isBlank()) {
            try {
                activeServer.method_3734().method_44252(activeServer.method_3739(), decision.command());
            } catch (RuntimeException exception) {
                bridge.logWarning("The configured violation command failed");
            }
        }
    }

    private static void pruneDebounceEntries() {
        int insertions = DEBOUNCE_INSERTIONS.incrementAndGet();
        // (insertions & 0xFF) is zero on insertions 256, 512 and so on, so a sweep runs then or
        // whenever the map exceeds 4096 entries.
        if ((insertions & 0xFF) != 0 && RENAME_DEBOUNCE.size() <= MAX_DEBOUNCE_ENTRIES) {
            return;
        }

        long now = System.nanoTime();
        RENAME_DEBOUNCE.entrySet().removeIf(entry -> entry.getValue() <= now);
        // If more than 4096 unexpired entries remain, the whole map is cleared, which ends live
        // debounce windows rather than letting the map grow.
        if (RENAME_DEBOUNCE.size() > MAX_DEBOUNCE_ENTRIES) {
            RENAME_DEBOUNCE.clear();
        }
    }

    /** Outcome of a configuration reload and the message to show. */
    public record ReloadResult(boolean successful, String message) {
    }

    /**
     * Record equality on player UUID, action and text makes identical retries map to the same
     * entry.
     */
    private record DebounceKey(UUID playerId, ActionType action, String input) {
    }
}
