/*
 * Turns a blocked Decision into effects on the server. Text decisions send the coloured player
 * message through the scheduler in the player's context. Locale decisions kick the player directly
 * and expect to be called from that player's thread. Both paths then queue one global task for the
 * administrator notice and the console command. Each path first counts the violation's action for
 * metrics when the decision carries one.
 */
package io.github.bravoto.norussianallowed.bukkit;

import io.github.bravoto.norussianallowed.core.Decision;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Carries out blocked decisions: the player's message or kick, the administrators' notification
 * and the configured console command.
 */
final class ViolationDispatcher {
    /**
     * Online players holding this permission receive the administrator notice.
     */
    static final String NOTIFY_PERMISSION = "norussianallowed.notify";

    private final Plugin plugin;
    private final PlatformTaskScheduler scheduler;

    ViolationDispatcher(Plugin plugin, PlatformTaskScheduler scheduler) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    /**
     * Logs the failure at SEVERE and returns the decision that blocks the input, so callers fail
     * closed when protection breaks.
     */
    Decision protectionUnavailable(Throwable failure) {
        plugin.getLogger().log(Level.SEVERE, "Protection failed; the input is blocked", failure);
        return Decision.protectionUnavailable();
    }

    void dispatchText(Player player, Decision decision) {
        record(decision);
        // Coloured before scheduling, so the queued task only sends a finished string.
        String message = LegacyText.colorize(decision.playerMessage());
        scheduler.runForPlayer(player, () -> player.sendMessage(message));
        dispatchAdministrativeActions(decision);
    }

    void dispatchLocaleFromPlayerThread(Player player, Decision decision) {
        record(decision);
        // Kicks at once, unlike dispatchText, because this method expects to run on the player's
        // own thread.
        player.kickPlayer(LegacyText.colorize(decision.playerMessage()));
        dispatchAdministrativeActions(decision);
    }

    void dispatchAdministrativeActions(Decision decision) {
        // Both values are read before the task is queued; inside it, an empty notification or an
        // empty command skips that step.
        String notification = LegacyText.colorize(decision.administratorMessage());
        String command = decision.command();
        scheduler.runGlobal(() -> {
            Server server = plugin.getServer();
            if (!notification.isEmpty()) {
                for (Player online : server.getOnlinePlayers()) {
                    if (online.hasPermission(NOTIFY_PERMISSION)) {
                        online.sendMessage(notification);
                    }
                }
            }
            if (!command.isEmpty()) {
                server.dispatchCommand(server.getConsoleSender(), command);
            }
        });
    }

    private static void record(Decision decision) {
        // Only decisions carrying a violation are counted in the metrics.
        if (decision.violation() != null) {
            BukkitMetricsCharts.record(decision.violation().action());
        }
    }
}
