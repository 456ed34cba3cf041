/*
 * Checks a player's locale a short delay after it is reported, using the tracker to collapse
 * bursts of reports into one scheduled confirmation per player session. Reports go through
 * observe, which schedules a task on the player's scheduler only for the first report of a batch.
 * That task settles the batch, may reschedule for a newer report, and then inspects the locale
 * through the core manager. Failures while scheduling, reading or inspecting become the
 * dispatcher's protection-unavailable decision, dispatched through the same path as a block.
 */
package io.github.bravoto.norussianallowed.bukkit;

import io.github.bravoto.norussianallowed.core.Decision;
import io.github.bravoto.norussianallowed.core.PlayerIdentity;
import io.github.bravoto.norussianallowed.core.ProtectionManager;

import java.util.Objects;

import org.bukkit.entity.Player;

final class LocaleProtection {
    /**
     * Delay in server ticks before a report is confirmed. At the nominal 20 ticks per second this
     * is half a second.
     */
    private static final long CONFIRMATION_DELAY_TICKS = 10L;

    private final ProtectionManager manager;
    private final ViolationDispatcher dispatcher;
    private final PlatformTaskScheduler scheduler;
    private final BukkitCompatibility compatibility;
    private final LocaleObservationTracker observations = new LocaleObservationTracker();

    LocaleProtection(ProtectionManager manager, ViolationDispatcher dispatcher,
                     PlatformTaskScheduler scheduler, BukkitCompatibility compatibility) {
        this.manager = Objects.requireNonNull(manager, "manager");
        this.dispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.compatibility = Objects.requireNonNull(compatibility, "compatibility");
    }

    void inspectInitial(Player player, String locale) {
        observe(player, locale);
    }

    void inspect(Player player, String locale) {
        observe(player, locale);
    }

    void beginSession(Player player) {
        Objects.requireNonNull(player, "player");
        // The Player object itself serves as the session token, compared by identity in the
        // tracker.
        observations.beginSession(player.getUniqueId(), player);
    }

    private void observe(Player player, String locale) {
        Objects.requireNonNull(player, "player");
        LocaleObservationTracker.Observation worker = observations.observe(
                player.getUniqueId(), player, Objects.requireNonNull(locale, "locale"));
        if (worker == null) {
            return;
        }
        schedule(player, worker);
    }

    private void schedule(Player player, LocaleObservationTracker.Observation initialWorker) {
        LocaleObservationTracker.Observation worker = initialWorker;
        while (true) {
            LocaleObservationTracker.Observation scheduledWorker = worker;
            // runForPlayerLater returns false when the task could not be created. The tracker then
            // decides whether to retry with a newer report, report a failure or drop a stale
            // worker. Each retry uses up a deferral, so the loop ends.
            if (scheduler.runForPlayerLater(player,
                    () -> confirm(player, scheduledWorker), CONFIRMATION_DELAY_TICKS)) {
                return;
            }
            LocaleObservationTracker.Outcome failure = observations.scheduleFailed(worker);
            if (!failure.reschedules()) {
                if (failure.failed()) {
                    failClosedFromPlayerThread(player,
                            new IllegalStateException("The locale check could not be scheduled"));
                }
                return;
            }
            worker = failure.observation();
        }
    }

    void forget(Player player) {
        Objects.requireNonNull(player, "player");
        observations.endSession(player.getUniqueId(), player);
    }

    private void confirm(Player player, LocaleObservationTracker.Observation worker) {
        LocaleObservationTracker.Outcome outcome = observations.complete(worker);
        if (outcome.reschedules()) {
            schedule(player, outcome.observation());
            return;
        }
        // Stale workers yield neither outcome, and an offline player is not inspected.
        if (!outcome.confirms() || !player.isOnline()) {
            return;
        }
        LocaleObservationTracker.Observation observation = outcome.observation();
        String confirmedLocale;
        try {
            String currentLocale = compatibility.currentLocale(player);
            // The server's current locale takes precedence. The observed one is used only when the
            // server cannot report locales.
            confirmedLocale = currentLocale == null ? observation.locale() : currentLocale;
        } catch (RuntimeException | LinkageError exception) {
            failClosedFromPlayerThread(player, exception);
            return;
        }
        inspectNow(player, confirmedLocale);
    }

    private void inspectNow(Player player, String locale) {
        Decision decision;
        try {
            decision = manager.inspectLocale(new PlayerIdentity(
                    player.getUniqueId(), player.getName()), Objects.requireNonNull(locale, "locale"));
        } catch (RuntimeException | LinkageError exception) {
            failClosedFromPlayerThread(player, exception);
            return;
        }
        // Only blocking decisions are dispatched; an allowed locale needs no action.
        if (decision.blocked()) {
            dispatcher.dispatchLocaleFromPlayerThread(player, decision);
        }
    }

    void failClosedFromPlayerThread(Player player, Throwable failure) {
        dispatcher.dispatchLocaleFromPlayerThread(player,
                dispatcher.protectionUnavailable(failure));
    }
}
