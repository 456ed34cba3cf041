/*
 * Coalesces locale reports per player so that only one delayed confirmation is pending at a time,
 * and ties each report to the session that produced it. beginSession must run before observe,
 * since reports from a session that is not active are ignored, and endSession clears that
 * session's state. observe hands back a worker to schedule only for the first report; later
 * reports just replace the latest value. complete or scheduleFailed then settle that worker,
 * deferring once to a newer report before confirming. Sessions and observations are compared by
 * identity.
 */
package io.github.bravoto.norussianallowed.bukkit;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

final class LocaleObservationTracker {
    /**
     * Each pending batch may hand over to a newer report once. After that the latest report is
     * confirmed even if it changed again.
     */
    private static final int MAX_CHANGE_DEFERRALS = 1;
    private final ConcurrentMap<UUID, Object> activeSessions = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, Pending> observations = new ConcurrentHashMap<>();

    /**
     * Makes the given session the active one for the player, dropping pending work of other sessions.
     */
    void beginSession(UUID playerId, Object session) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(session, "session");
        activeSessions.put(playerId, session);
        // Returning null from computeIfPresent removes the entry, so pending work owned by any
        // other session is discarded.
        observations.computeIfPresent(playerId,
                (ignored, pending) -> pending.session() == session ? pending : null);
    }

    /**
     * Records the latest locale and returns the confirmer that must be scheduled, or null if one
     * is already pending or the session is not active.
     */
    Observation observe(UUID playerId, Object session, String locale) {
        Observation observation = new Observation(playerId, session, locale);
        AtomicReference<Observation> workerToSchedule = new AtomicReference<>();
        observations.compute(observation.playerId(), (ignored, pending) -> {
            // A report from an inactive or replaced session leaves the pending state as it was and
            // returns null.
            if (activeSessions.get(observation.playerId()) != observation.session()) {
                return pending;
            }
            if (pending == null) {
                workerToSchedule.set(observation);
                // The first report becomes both latest and worker, and it is the only one the
                // caller is told to schedule.
                return new Pending(observation, observation, MAX_CHANGE_DEFERRALS);
            }
            // Later reports only replace latest. The scheduled worker and its remaining deferrals
            // stay.
            return new Pending(observation, pending.worker(), pending.changeDeferralsRemaining());
        });
        return workerToSchedule.get();
    }

    /**
     * Consumes a scheduled worker, returning a newer observation to reschedule when needed.
     */
    Outcome complete(Observation worker) {
        return transition(worker, false);
    }

    /**
     * Clears a worker whose delayed task could not be created.
     */
    Outcome scheduleFailed(Observation worker) {
        return transition(worker, true);
    }

    void endSession(UUID playerId, Object session) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(session, "session");
        // Only the given session is removed, so a late end from an older session cannot clear a
        // newer one.
        activeSessions.computeIfPresent(playerId,
                (ignored, activeSession) -> activeSession == session ? null : activeSession);
        observations.computeIfPresent(playerId,
                (ignored, pending) -> pending.session() == session ? null : pending);
    }

    private Outcome transition(Observation worker, boolean schedulingFailure) {
        Objects.requireNonNull(worker, "worker");
        AtomicReference<Outcome> outcome = new AtomicReference<>(Outcome.none());
        observations.compute(worker.playerId(), (ignored, pending) -> {
            // A worker that is no longer the pending one, such as after endSession or beginSession
            // dropped it, is stale and yields NONE.
            if (pending == null || pending.worker() != worker) {
                return pending;
            }
            // Trace: worker A is scheduled with one deferral, then B arrives, so completing A
            // reschedules B with none left. If C then arrives, completing B confirms C and removes
            // the entry.
            if (pending.latest() != worker && pending.changeDeferralsRemaining() > 0) {
                Observation nextWorker = pending.latest();
                outcome.set(Outcome.reschedule(nextWorker));
                return new Pending(nextWorker, nextWorker,
                        pending.changeDeferralsRemaining() - 1);
            }
            Observation latest = pending.latest();
            // The entry is removed here, so the next observe starts a fresh batch. A scheduling
            // failure reports the latest report as failed instead of confirmed.
            outcome.set(schedulingFailure
                    ? Outcome.failed(latest)
                    : Outcome.confirm(latest));
            return null;
        });
        return outcome.get();
    }

    static final class Observation {
        private final UUID playerId;
        private final Object session;
        private final String locale;

        private Observation(UUID playerId, Object session, String locale) {
            this.playerId = Objects.requireNonNull(playerId, "playerId");
            this.session = Objects.requireNonNull(session, "session");
            this.locale = Objects.requireNonNull(locale, "locale");
        }

        UUID playerId() {
            return playerId;
        }

        Object session() {
            return session;
        }

        String locale() {
            return locale;
        }
    }

    static final class Outcome {
        private enum Type { NONE, CONFIRM, RESCHEDULE, FAILED }

        private static final Outcome NONE = new Outcome(Type.NONE, null);

        private final Type type;
        private final Observation observation;

        private Outcome(Type type, Observation observation) {
            this.type = type;
            this.observation = observation;
        }

        static Outcome none() {
            return NONE;
        }

        static Outcome confirm(Observation observation) {
            return new Outcome(Type.CONFIRM, observation);
        }

        static Outcome reschedule(Observation observation) {
            return new Outcome(Type.RESCHEDULE, observation);
        }

        static Outcome failed(Observation observation) {
            return new Outcome(Type.FAILED, observation);
        }

        boolean confirms() {
            return type == Type.CONFIRM;
        }

        boolean reschedules() {
            return type == Type.RESCHEDULE;
        }

        boolean failed() {
            return type == Type.FAILED;
        }

        Observation observation() {
            return observation;
        }
    }

    private static final class Pending {
        /**
         * latest is the newest report, and worker is the one whose delayed task is currently
         * scheduled.
         */
        private final Observation latest;
        private final Observation worker;
        private final int changeDeferralsRemaining;

        private Pending(Observation latest, Observation worker, int changeDeferralsRemaining) {
            this.latest = latest;
            this.worker = worker;
            this.changeDeferralsRemaining = changeDeferralsRemaining;
        }

        private Observation latest() {
            return latest;
        }

        private Observation worker() {
            return worker;
        }

        private Object session() {
            return worker.session();
        }

        private int changeDeferralsRemaining() {
            return changeDeferralsRemaining;
        }
    }
}
