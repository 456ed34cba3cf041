/*
 * Checks each allowed pre-login against the core IP rules and turns a blocking decision into a
 * refused login. A failure inside the check is converted by the dispatcher into a fallback
 * decision, which then goes through the same blocking path.
 */
package io.github.bravoto.norussianallowed.bukkit;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.Decision;
import io.github.bravoto.norussianallowed.core.PlayerIdentity;
import io.github.bravoto.norussianallowed.core.ProtectionManager;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

final class IpProtectionListener implements Listener {
    private final ProtectionManager manager;
    private final ViolationDispatcher dispatcher;

    IpProtectionListener(ProtectionManager manager, ViolationDispatcher dispatcher) {
        this.manager = Objects.requireNonNull(manager, "manager");
        this.dispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Runs at HIGHEST priority and leaves logins that another listener already refused
        // untouched.
        if (event.getLoginResult()
                != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        Decision decision;
        try {
            UUID playerId = event.getUniqueId();
            if (playerId == null) {
                // With no UUID from the event, one is derived from the name in the offline-mode
                // form, so the identity stays stable for that name.
                playerId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + event.getName())
                        .getBytes(StandardCharsets.UTF_8));
            }
            decision = manager.inspectIp(
                    new PlayerIdentity(playerId, event.getName()), event.getAddress());
        } catch (RuntimeException | LinkageError exception) {
            decision = dispatcher.protectionUnavailable(exception);
        }
        if (!decision.blocked()) {
            return;
        }
        // Only blocked decisions reach here. The message's & color codes are converted before the
        // player sees it.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                LegacyText.colorize(decision.playerMessage()));
        // The metric counts only decisions that carry a violation.
        if (decision.violation() != null) {
            BukkitMetricsCharts.record(ActionType.IP_COUNTRY);
        }
        dispatcher.dispatchAdministrativeActions(decision);
    }
}
