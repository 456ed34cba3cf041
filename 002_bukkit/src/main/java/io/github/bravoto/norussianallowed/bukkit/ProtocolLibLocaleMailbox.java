/*
 * Holds one pending slot per session: the newest locale, the first failure, and a Drain token that
 * the caller schedules exactly once. An offer creates the slot and returns a new Drain only when
 * none is pending; later offers merge into the existing slot and return null. drain(Drain) removes
 * the slot and returns its Work only while the slot still belongs to that token, so a stale token
 * gets null. All changes go through ConcurrentHashMap.compute on the session key, which makes each
 * offer, drain or abandon atomic for that session.
 */
package io.github.bravoto.norussianallowed.bukkit;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/** Coalesces the newest pending locale packet per player session. */
final class ProtocolLibLocaleMailbox {
    /**
     * At most one entry per session; entries are removed by drain, abandon or clear.
     */
    private final ConcurrentMap<SessionKey, Pending> pendingBySession = new ConcurrentHashMap<>();

    Drain offerLocale(Object session, String locale) {
        return offer(session, Objects.requireNonNull(locale, "locale"), null);
    }

    Drain offerFailure(Object session, Throwable failure) {
        return offer(session, null, Objects.requireNonNull(failure, "failure"));
    }

    /**
     * The AtomicReference carries the new Drain out of the lambda and is set only when compute
     * creates the entry. Example: offering "en_us" creates drain D and returns it. Offering
     * "de_de" before D is drained updates the entry and returns null. Then drain(D) yields
     * Work("de_de", null).
     */
    private Drain offer(Object session, String locale, Throwable failure) {
        Objects.requireNonNull(session, "session");
        SessionKey sessionKey = new SessionKey(session);
        AtomicReference<Drain> drainToSchedule = new AtomicReference<>();
        pendingBySession.compute(sessionKey, (ignored, pending) -> {
            if (pending == null) {
                Drain drain = new Drain(sessionKey);
                drainToSchedule.set(drain);
                return new Pending(drain, locale, failure);
            }
            return pending.updated(locale, failure);
        });
        return drainToSchedule.get();
    }

    /**
     * The identity check leaves entries owned by other tokens alone. After clear and a fresh offer
     * that creates D2, draining the old D returns null and keeps D2's entry.
     */
    Work drain(Drain drain) {
        Objects.requireNonNull(drain, "drain");
        AtomicReference<Work> work = new AtomicReference<>();
        pendingBySession.compute(drain.sessionKey(), (ignored, pending) -> {
            if (pending == null || pending.drain() != drain) {
                return pending;
            }
            work.set(new Work(pending.locale(), pending.failure()));
            return null;
        });
        return work.get();
    }

    void abandon(Drain drain) {
        // Removes the entry only while this token still owns it, so a newer token's work is kept.
        Objects.requireNonNull(drain, "drain");
        pendingBySession.computeIfPresent(drain.sessionKey(),
                (ignored, pending) -> pending.drain() == drain ? null : pending);
    }

    void clear() {
        pendingBySession.clear();
    }

    /** Identifies one scheduled drain of a session's pending work. */
    static final class Drain {
        private final SessionKey sessionKey;

        private Drain(SessionKey sessionKey) {
            this.sessionKey = sessionKey;
        }

        Object session() {
            return sessionKey.session();
        }

        private SessionKey sessionKey() {
            return sessionKey;
        }
    }

    static final class Work {
        /**
         * Either field may be null; both may be set when a locale arrives after a failure.
         * ProtocolLibLocaleListener checks the failure first.
         */
        private final String locale;
        private final Throwable failure;

        private Work(String locale, Throwable failure) {
            this.locale = locale;
            this.failure = failure;
        }

        String locale() {
            return locale;
        }

        Throwable failure() {
            return failure;
        }
    }

    /** Compares sessions by identity rather than by equals. */
    private static final class SessionKey {
        private final Object session;

        private SessionKey(Object session) {
            this.session = session;
        }

        private Object session() {
            return session;
        }

        @Override
        public boolean equals(Object candidate) {
            // Identity comparison gives two distinct session objects separate slots even if they
            // are equal by equals; the hash uses identityHashCode to match.
            return candidate instanceof SessionKey && ((SessionKey) candidate).session == session;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(session);
        }
    }

    private static final class Pending {
        private final Drain drain;
        private final String locale;
        private final Throwable failure;

        private Pending(Drain drain, String locale, Throwable failure) {
            this.drain = drain;
            this.locale = locale;
            this.failure = failure;
        }

        /**
         * A newer non-null locale replaces the old one, while the first failure is kept and later
         * ones are dropped. Example: ("en_us", null) plus failure F gives ("en_us", F); a later
         * "fr_fr" gives ("fr_fr", F).
         */
        private Pending updated(String updatedLocale, Throwable updatedFailure) {
            return new Pending(drain,
                    updatedLocale == null ? locale : updatedLocale,
                    failure == null ? updatedFailure : failure);
        }

        private Drain drain() {
            return drain;
        }

        private String locale() {
            return locale;
        }

        private Throwable failure() {
            return failure;
        }
    }
}
