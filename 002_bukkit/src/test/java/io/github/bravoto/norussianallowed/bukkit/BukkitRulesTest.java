/*
 * Unit tests for three Bukkit-side helpers, run without a server: LocaleObservationTracker,
 * ProtocolLibLocaleMailbox and LegacyText.
 */
package io.github.bravoto.norussianallowed.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class BukkitRulesTest {
    private static final UUID PLAYER = new UUID(0, 1);

    @Test
    void localeTrackerCoalescesReportsPerSession() {
        LocaleObservationTracker tracker = new LocaleObservationTracker();
        Object session = new Object();
        // An observation made before beginSession is ignored and returns null.
        assertNull(tracker.observe(PLAYER, session, "ru_ru"), "no active session");
        tracker.beginSession(PLAYER, session);
        LocaleObservationTracker.Observation first = tracker.observe(PLAYER, session, "en_us");
        assertNotNull(first);
        // While the first worker is pending, a later locale is folded into it and no new
        // observation is returned.
        assertNull(tracker.observe(PLAYER, session, "ru_ru"), "a worker is already pending");
        // Completing the first worker finds a newer locale, so it asks to reschedule with ru_ru
        // instead of confirming en_us.
        LocaleObservationTracker.Outcome deferred = tracker.complete(first);
        assertTrue(deferred.reschedules());
        assertEquals("ru_ru", deferred.observation().locale());
        assertNull(tracker.observe(PLAYER, session, "uk_ua"));
        // After one deferral the budget is spent, so this completion confirms the newest locale,
        // uk_ua.
        LocaleObservationTracker.Outcome confirmed = tracker.complete(deferred.observation());
        assertTrue(confirmed.confirms(), "the deferral budget is spent");
        assertEquals("uk_ua", confirmed.observation().locale());
        // Completing an observation that is no longer current confirms nothing.
        assertFalse(tracker.complete(deferred.observation()).confirms(), "a stale worker does nothing");

        LocaleObservationTracker.Observation failing = tracker.observe(PLAYER, session, "ru_ru");
        // When scheduling the worker fails, the outcome reports failure.
        assertTrue(tracker.scheduleFailed(failing).failed());
        LocaleObservationTracker.Observation orphan = tracker.observe(PLAYER, session, "ru_ru");
        // A new session object for the same player discards work started under the old one.
        tracker.beginSession(PLAYER, new Object());
        assertFalse(tracker.complete(orphan).confirms(), "a new session drops the old work");
        tracker.endSession(PLAYER, session);
    }

    @Test
    void protocolLibMailboxKeepsNewestLocaleAndFirstFailure() {
        ProtocolLibLocaleMailbox mailbox = new ProtocolLibLocaleMailbox();
        Object session = new Object();
        // The first offer opens a drain for the session; later offers return null and only update
        // the pending work.
        ProtocolLibLocaleMailbox.Drain drain = mailbox.offerLocale(session, "en_us");
        assertSame(session, drain.session());
        assertNull(mailbox.offerLocale(session, "ru_ru"));
        IllegalStateException failure = new IllegalStateException("first");
        assertNull(mailbox.offerFailure(session, failure));
        assertNull(mailbox.offerFailure(session, new IllegalStateException("second")));
        // Draining returns the newest locale but the first failure, and a second drain of the same
        // handle returns nothing.
        ProtocolLibLocaleMailbox.Work work = mailbox.drain(drain);
        assertEquals("ru_ru", work.locale());
        assertSame(failure, work.failure());
        assertNull(mailbox.drain(drain), "work is taken once");

        ProtocolLibLocaleMailbox.Drain abandoned = mailbox.offerLocale(session, "ru_ru");
        // Abandoning a drain empties it, and the next offer opens a fresh one.
        mailbox.abandon(abandoned);
        assertNull(mailbox.drain(abandoned));
        assertNotNull(mailbox.offerLocale(session, "uk_ua"), "a fresh drain after abandon");
    }

    @Test
    void legacyTextTurnsOnlyKnownCodesIntoColours() {
        // &c, &L and &x gain the section sign, while &z and a trailing ampersand stay as they are.
        assertEquals("§cA &zB §L§xC &", LegacyText.colorize("&cA &zB &L&xC &"));
        // null gives an empty string.
        assertEquals("", LegacyText.colorize(null));
        assertEquals("plain", LegacyText.colorize("plain"));
    }
}
