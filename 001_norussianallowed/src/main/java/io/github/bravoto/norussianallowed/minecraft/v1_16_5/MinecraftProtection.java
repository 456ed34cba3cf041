/*
 * Decides whether a player's text or locale must be rejected, using a ProtectionManager held in
 * static state that configure, start and stop set up and tear down under the class lock. blockText
 * and blockLocale return true to reject, and they also reject when no manager is active or when
 * inspection throws. Blocked decisions queue feedback on the server: a chat message or a
 * disconnect for the player, a notice to players who pass the level-2 check, and an optional
 * configured command. Item renames are debounced per player and text, so an identical blocked
 * rename within a second is rejected without being inspected again.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_16_5;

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

public final class MinecraftProtection {
    /**
     * One second in nanoseconds, added to System.nanoTime() to produce a debounce expiry.
     */
    private static final long RENAME_DEBOUNCE_NANOS = 1_000_000_000L;
    /**
     * If the debounce map is still larger than this after expired entries are pruned, it is
     * emptied completely.
     */
    private static final int MAX_DEBOUNCE_ENTRIES = 4_096;
    private static final int GAME_MASTER_PERMISSION_LEVEL = 2;
    private static final UUID SYSTEM_MESSAGE_SENDER = new UUID(0L, 0L);
    private static final Map<DebounceKey, Long> RENAME_DEBOUNCE = new ConcurrentHashMap<DebounceKey, Long>();
    /**
     * Counts debounce insertions so that a full prune runs on every 256th insertion, even when the
     * map is small.
     */
    private static final AtomicInteger DEBOUNCE_INSERTIONS = new AtomicInteger();
    /**
     * Makes the unavailable-protection warning log once per start; start resets it.
     */
    private static final AtomicBoolean PROTECTION_FAILURE_LOGGED = new AtomicBoolean();

    /**
     * These four fields are written only under the class lock, and readers copy them under the
     * same lock before use.
     */
    private static Path dataDirectory;
    private static PlatformBridge bridge;
    private static ProtectionManager manager;
    private static MinecraftServer server;

    private MinecraftProtection() { }

    public static synchronized void configure(Path directory, PlatformBridge platformBridge) {
        dataDirectory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
        bridge = Objects.requireNonNull(platformBridge, "platformBridge");
    }

    public static synchronized void start(MinecraftServer minecraftServer) {
        if (dataDirectory == null || bridge == null) {
            throw new IllegalStateException("MinecraftProtection has not been configured");
        }
        // Closing any previous manager means a second start without a stop does not leave the old
        // manager open.
        if (manager != null) {
            manager.close();
        }
        server = Objects.requireNonNull(minecraftServer, "minecraftServer");
        manager = ProtectionManager.open(dataDirectory, bridge);
        PROTECTION_FAILURE_LOGGED.set(false);
        bridge.logInfo("NoRussianAllowed protection is active");
    }

    public static synchronized void stop(MinecraftServer minecraftServer) {
        // An identity comparison, so a stop event for another server instance leaves the current
        // state untouched.
        if (server != minecraftServer) {
            return;
        }
        server = null;
        // Clearing the debounce map stops rename expiries from one server run from suppressing
        // inspection in the next.
        RENAME_DEBOUNCE.clear();
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }

    public static boolean blockText(class_3222 player, ActionType action, String text) {
        ProtectionManager activeManager = currentManager();
        if (activeManager == null) {
            return blockUnavailable(player, false, null);
        }
        DebounceKey debounceKey = null;
        // Only renames are debounced. Null text becomes "" so DebounceKey's equals and hashCode
        // never meet null.
        if (action == ActionType.ITEM_RENAME) {
            debounceKey = new DebounceKey(player.method_5667(), action, text == null ? "" : text);
            Long expiresAt = RENAME_DEBOUNCE.get(debounceKey);
            // For example, a rename blocked at time t stores t+1e9. The same rename from the same
            // player at t+0.5e9 returns true at once, with no inspection and no repeated feedback.
            if (expiresAt != null && expiresAt.longValue() > System.nanoTime()) {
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
        // Only blocked results are recorded, so allowed renames always reach the manager.
        if (debounceKey != null) {
            RENAME_DEBOUNCE.put(debounceKey, System.nanoTime() + RENAME_DEBOUNCE_NANOS);
            pruneDebounceEntries();
        }
        scheduleFeedback(player, decision, false);
        return true;
    }

    public static boolean blockLocale(class_3222 player, String locale) {
        ProtectionManager activeManager = currentManager();
        if (activeManager == null) {
            return blockUnavailable(player, true, null);
        }
        Decision decision;
        try {
            // The IP check runs first; when it blocks, the locale is never inspected. Both paths
            // disconnect instead of chatting.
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

    private static InetAddress remoteAddress(class_3222 player) {
        String value = player.method_14209();
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (value.charAt(0) == '/') {
            value = value.substring(1);
        }

        if (value.startsWith("[")) {
            int closingBracket = value.indexOf(']');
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
            return InetAddress.getByName(value);
        } catch (UnknownHostException exception) {
            return null;
        }
    }

    /**
     * The failure message is read from the manager's current configuration after reload threw. A
     * failure to log the rejection is swallowed so that the failure result is still returned.
     */
    public static ReloadResult reload() {
        ProtectionManager activeManager = currentManager();
        if (activeManager == null) {
            return new ReloadResult(false, "NoRussianAllowed is not active.");
        }
        try {
            activeManager.reload();
            return new ReloadResult(true, activeManager.currentConfig().messages().reloadSuccess());
        } catch (ConfigException | RuntimeException | LinkageError exception) {
            try {
                bridge.logWarning("Configuration reload was rejected: " + exception.getMessage());
            } catch (RuntimeException | LinkageError ignored) {
                // Reporting failures must not prevent an active runtime from remaining active.
            }
            return new ReloadResult(false, activeManager.currentConfig().messages().reloadFailure());
        }
    }

    public static class_2561 component(String message) {
        return MinecraftTextComponent.parse(message);
    }

    /**
     * Synchronized so that checks running on other threads see the manager most recently set by
     * start or stop.
     */
    private static synchronized ProtectionManager currentManager() {
        return manager;
    }

    private static PlayerIdentity identity(class_3222 player) {
        return new PlayerIdentity(player.method_5667(), player.method_5820());
    }

    /**
     * Always returns true: when protection cannot decide, the input is rejected and the player
     * gets the protection-unavailable decision's messages.
     */
    private static boolean blockUnavailable(class_3222 player, boolean disconnect, Throwable throwable) {
        PlatformBridge activeBridge;
        synchronized (MinecraftProtection.class) {
            activeBridge = bridge;
        }
        // compareAndSet means only the first failure after a start is logged, whether it came from
        // a missing manager or an exception.
        if (activeBridge != null && PROTECTION_FAILURE_LOGGED.compareAndSet(false, true)) {
            try {
                if (throwable == null) {
                    activeBridge.logWarning("Protection was unavailable; player input was blocked");
                } else {
                    activeBridge.logWarning("Protection failed while inspecting input; input was blocked", throwable);
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Logging must be advisory, while the caller must still block the unvalidated input.
            }
        }
        try {
            scheduleFeedback(player, Decision.protectionUnavailable(), disconnect);
        } catch (RuntimeException | LinkageError ignored) {
            // The input rejection above is mandatory; player feedback is best-effort only.
        }
        return true;
    }

    /**
     * Copies the server under the lock and does nothing when there is no server or when
     * method_3750 reports true. Otherwise it hands the work to the server's execute, so
     * applyFeedback runs there and not inside the calling check.
     */
    private static void scheduleFeedback(final class_3222 player, final Decision decision, final boolean disconnect) {
        MinecraftServer activeServer;
        synchronized (MinecraftProtection.class) {
            activeServer = server;
        }
        if (activeServer == null || activeServer.method_3750()) {
            return;
        }
        final MinecraftServer activeServer_ = activeServer;
        activeServer.execute(new Runnable() {
            @Override
            public void run() {
                applyFeedback(activeServer_, player, decision, disconnect);
            }
        });
    }

    private static void applyFeedback(
        MinecraftServer activeServer,
        class_3222 player,
        Decision decision,
        boolean disconnect
    ) {
        class_2561 playerMessage = component(decision.playerMessage());
        // Disconnect feedback is skipped when field_13987 is null; non-disconnect feedback is sent
        // as a message to the player.
        if (disconnect) {
            if (player.field_13987 != null) {
                player.field_13987.method_14367(playerMessage);
            }
        } else {
            player.method_9203(playerMessage, SYSTEM_MESSAGE_SENDER);
        }

        class_2561 administratorMessage = component(decision.administratorMessage());
        // Every online player who passes the level-2 check on their command source gets the
        // administrator notice.
        for (class_3222 administrator : activeServer.method_3760().method_14571()) {
            if (administrator.method_5671().method_9259(GAME_MASTER_PERMISSION_LEVEL)) {
                administrator.method_9203(administratorMessage, SYSTEM_MESSAGE_SENDER);
            }
        }
        // A blank or whitespace-only command is skipped. If the command throws, only a generic
        // warning is logged, without the exception.
        if (!decision.command().trim().isEmpty()) {
            try {
                activeServer.method_3734().method_9249(activeServer.method_3739(), decision.command());
            } catch (RuntimeException exception) {
                bridge.logWarning("The configured violation command failed");
            }
        }
    }

    /**
     * Prunes only on every 256th insertion or when the map exceeds 4096 entries. For example, at
     * 4097 entries, expired ones are removed first, and if more than 4096 remain the whole map is
     * cleared, which bounds memory at the cost of forgetting current debounces.
     */
    private static void pruneDebounceEntries() {
        int insertions = DEBOUNCE_INSERTIONS.incrementAndGet();
        if ((insertions & 255) != 0 && RENAME_DEBOUNCE.size() <= MAX_DEBOUNCE_ENTRIES) {
            return;
        }
        long now = System.nanoTime();
        RENAME_DEBOUNCE.entrySet().removeIf(entry -> entry.getValue().longValue() <= now);
        if (RENAME_DEBOUNCE.size() > MAX_DEBOUNCE_ENTRIES) {
            RENAME_DEBOUNCE.clear();
        }
    }

    /**
     * Result of a reload attempt; the message is required to be non-null so it can always be shown
     * to the command source.
     */
    public static final class ReloadResult {
        private final boolean successful;
        private final String message;

        public ReloadResult(boolean successful, String message) {
            this.successful = successful;
            this.message = Objects.requireNonNull(message, "message");
        }

        public boolean successful() {
            return this.successful;
        }

        public String message() {
            return this.message;
        }
    }

    /**
     * Key equality covers player id, action and text, and hashCode combines the same three fields,
     * so equal keys always hash alike. The text is never null because blockText substitutes "".
     */
    private static final class DebounceKey {
        private final UUID playerId;
        private final ActionType action;
        private final String input;

        DebounceKey(UUID playerId, ActionType action, String input) {
            this.playerId = playerId;
            this.action = action;
            this.input = input;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DebounceKey)) {
                return false;
            }
            DebounceKey key = (DebounceKey) other;
            return this.playerId.equals(key.playerId)
                && this.action == key.action
                && this.input.equals(key.input);
        }

        @Override
        public int hashCode() {
            int result = this.playerId.hashCode();
            result = 31 * result + this.action.hashCode();
            result = 31 * result + this.input.hashCode();
            return result;
        }
    }
}
