/*
 * Static link between Minecraft server events and the core ProtectionManager. configure stores the
 * data directory and bridge. start opens a manager for a server, stop closes it for that same
 * server, and reload re-reads the configuration through the live manager. blockText and
 * blockLocale return true when input must be blocked. They fail closed: if there is no manager, or
 * inspection throws, the input is blocked. Feedback is handed to the server thread with execute.
 * Fields shared between threads are read and written under the class lock, while the debounce map
 * and flags use concurrent types.
 */
package io.github.bravoto.norussianallowed.minecraft;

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

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MinecraftProtection {

    /**
     * One second in nanoseconds. A rename blocked once is blocked again without inspection if the
     * same player repeats the same text within this window.
     */
    private static final long RENAME_DEBOUNCE_NANOS = 1_000_000_000L;
    private static final int MAX_DEBOUNCE_ENTRIES = 4_096;
    /**
     * Maps player, action and text to the System.nanoTime value at which the debounce ends.
     */
    private static final Map<DebounceKey, Long> RENAME_DEBOUNCE = new ConcurrentHashMap<>();
    /**
     * Counts debounce insertions, so a full sweep runs on every 256th insertion.
     */
    private static final AtomicInteger DEBOUNCE_INSERTIONS = new AtomicInteger();
    /**
     * Limits the unavailable-protection warning to one per start. start resets it.
     */
    private static final AtomicBoolean PROTECTION_FAILURE_LOGGED = new AtomicBoolean();

    /**
     * These four fields are written only inside synchronized methods and read under the same class
     * lock.
     */
    private static Path dataDirectory;
    private static PlatformBridge bridge;
    private static ProtectionManager manager;
    private static MinecraftServer server;

    private MinecraftProtection() {
    }

    public static synchronized void configure(Path directory, PlatformBridge platformBridge) {
        dataDirectory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
        bridge = Objects.requireNonNull(platformBridge, "platformBridge");
    }

    public static synchronized void start(MinecraftServer minecraftServer) {
        if (dataDirectory == null || bridge == null) {
            throw new IllegalStateException("MinecraftProtection has not been configured");
        }

        // Starting again closes the previous manager, so two managers are never left open at once.
        if (manager != null) {
            manager.close();
        }

        server = Objects.requireNonNull(minecraftServer, "minecraftServer");
        manager = ProtectionManager.open(dataDirectory, bridge);
        PROTECTION_FAILURE_LOGGED.set(false);
        bridge.logInfo("NoRussianAllowed protection is active");
    }

    public static synchronized void stop(MinecraftServer minecraftServer) {
        // A stop event for a server other than the one passed to start is ignored. Servers are
        // compared by reference.
        if (server != minecraftServer) {
            return;
        }

        server = null;
        // Debounce entries are dropped on stop so that none carry over into the next start.
        RENAME_DEBOUNCE.clear();

        if (manager != null) {
            manager.close();
            manager = null;
        }
    }

    public static boolean blockText(ServerPlayer player, ActionType action, String text) {
        ProtectionManager activeManager = currentManager();
        if (activeManager == null) {
            return blockUnavailable(player, false, null);
        }

        DebounceKey debounceKey = null;
        // Only item renames are debounced. Chat and other text actions are inspected every time.
        if (action == ActionType.ITEM_RENAME) {
            debounceKey = new DebounceKey(player.getUUID(), action, text == null ? "" : text);
            Long expiresAt = RENAME_DEBOUNCE.get(debounceKey);
            // Example: a rename blocked at time t is stored with expiry t plus 1e9. The same text
            // at t plus 0.5 seconds returns true here, and the manager is not called.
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

        // Only blocked renames are recorded. Allowed renames are always inspected again.
        if (debounceKey != null) {
            RENAME_DEBOUNCE.put(debounceKey, System.nanoTime() + RENAME_DEBOUNCE_NANOS);
            pruneDebounceEntries();
        }

        scheduleFeedback(player, decision, false);
        return true;
    }

    public static boolean blockLocale(ServerPlayer player, String locale) {
        ProtectionManager activeManager = currentManager();
        if (activeManager == null) {
            return blockUnavailable(player, true, null);
        }

        Decision decision;
        try {
            // The address check runs first. A blocked address disconnects the player, and the
            // locale is then never inspected.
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

    private static InetAddress remoteAddress(ServerPlayer player) {
        String value = player.getIpAddress();
        if (value == null || value.isEmpty()) {
            return null;
        }

        if (value.charAt(0) == '/') {
            value = value.substring(1);
        }

        if (value.startsWith("[")) {
            int closingBracket = value.indexOf(']');
            // Requiring the bracket after index 1 means "[]" is left unchanged instead of becoming
            // an empty string.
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

    public static ReloadResult reload() {
        ProtectionManager activeManager = currentManager();
        if (activeManager == null) {
            return new ReloadResult(false, "NoRussianAllowed is not active.");
        }

        try {
            activeManager.reload();
            // The success message is read after reload, so it comes from the configuration the
            // manager holds once the reload is done.
            return new ReloadResult(true, activeManager.currentConfig().messages().reloadSuccess());
        } catch (ConfigException | RuntimeException | LinkageError exception) {
            try {
                bridge.logWarning("Configuration reload was rejected: " + exception.getMessage());
            } catch (RuntimeException | LinkageError ignored) {
                // A logging failure must not hide the reload result.
            }
            // The failure message comes from whatever configuration the manager holds after the
            // rejected reload.
            return new ReloadResult(false, activeManager.currentConfig().messages().reloadFailure());
        }
    }

    public static Component component(String message) {
        return MinecraftTextComponent.parse(message);
    }

    /**
     * The synchronized read makes a manager set or cleared by start or stop on another thread
     * visible here.
     */
    private static synchronized ProtectionManager currentManager() {
        return manager;
    }

    private static PlayerIdentity identity(ServerPlayer player) {
        return new PlayerIdentity(player.getUUID(), player.getGameProfile().name());
    }

    /**
     * Blocks input because protection could not decide. It logs once per start, tries to send the
     * unavailable decision, and always returns true.
     */
    private static boolean blockUnavailable(ServerPlayer player, boolean disconnect, Throwable throwable) {
        PlatformBridge activeBridge;
        synchronized (MinecraftProtection.class) {
            activeBridge = bridge;
        }

        // compareAndSet allows only the first failure after start to log. Later failures are
        // blocked without logging.
        if (activeBridge != null && PROTECTION_FAILURE_LOGGED.compareAndSet(false, true)) {
            try {
                if (throwable == null) {
                    activeBridge.logWarning("Protection was unavailable; player input was blocked");
                } else {
                    activeBridge.logWarning("Protection failed while inspecting input; input was blocked", throwable);
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Keep returning a fail-closed result even if the logging backend itself fails.
            }
        }

        try {
            scheduleFeedback(player, Decision.protectionUnavailable(), disconnect);
        } catch (RuntimeException | LinkageError ignored) {
            // The input is already blocked; failure to deliver the feedback must not reopen it.
        }
        return true;
    }

    private static void scheduleFeedback(ServerPlayer player, Decision decision, boolean disconnect) {
        MinecraftServer activeServer;
        synchronized (MinecraftProtection.class) {
            activeServer = server;
        }
        // If no server is active or it has stopped, no feedback is sent. The block still stands.
        if (activeServer == null || activeServer.isStopped()) {
            return;
        }

        // The captured server is passed into the task, so a later stop or restart does not change
        // which server delivers this feedback.
        activeServer.execute(() -> applyFeedback(activeServer, player, decision, disconnect));
    }

    private static void applyFeedback(
            MinecraftServer activeServer, ServerPlayer player, Decision decision, boolean disconnect) {
        Component playerMessage = component(decision.playerMessage());
        if (disconnect) {
            // The connection is checked because the player may have no connection left by the time
            // the task runs.
            if (player.connection != null) {
                player.connection.disconnect(playerMessage);
            }
        } else {
            player.sendSystemMessage(playerMessage);
        }

        Component administratorMessage = component(decision.administratorMessage());
        // Every online player at the game-master permission level or higher receives the
        // administrator message.
        for (ServerPlayer administrator : activeServer.getPlayerList().getPlayers()) {
            if (Commands.LEVEL_GAMEMASTERS.check(administrator.createCommandSourceStack().permissions())) {
                administrator.sendSystemMessage(administratorMessage);
            }
        }

        // A blank command means no command is set, so none is run.
        if (!decision.command().isBlank()) {
            try {
                activeServer
                        .getCommands()
                        .performPrefixedCommand(activeServer.createCommandSourceStack(), decision.command());
            } catch (RuntimeException exception) {
                bridge.logWarning("The configured violation command failed");
            }
        }
    }

    private static void pruneDebounceEntries() {
        int insertions = DEBOUNCE_INSERTIONS.incrementAndGet();
        // Example: with fewer than 4096 entries, insertions 1 to 255 return early, and insertion
        // 256 (256 & 0xFF is 0) runs a sweep. Growing past 4096 entries forces a sweep on every
        // insertion.
        if ((insertions & 0xFF) != 0 && RENAME_DEBOUNCE.size() <= MAX_DEBOUNCE_ENTRIES) {
            return;
        }

        long now = System.nanoTime();
        // Entries whose expiry time has passed are removed first.
        RENAME_DEBOUNCE.entrySet().removeIf(entry -> entry.getValue() <= now);

        if (RENAME_DEBOUNCE.size() > MAX_DEBOUNCE_ENTRIES) {
            // If expired entries alone do not bring the map back under the cap, everything is
            // cleared. The only effect is that repeated renames are inspected again.
            RENAME_DEBOUNCE.clear();
        }
    }

    public record ReloadResult(boolean successful, String message) {
    }

    /**
     * As a record it has equals and hashCode over all three fields, so equal triples find the same
     * debounce entry.
     */
    private record DebounceKey(UUID playerId, ActionType action, String input) {
    }
}
