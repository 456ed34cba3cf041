/*
 * Listens through ProtocolLib for the client settings packet, reads its locale string and passes
 * it to LocaleProtection.inspect on the main server thread. When ListenerOptions has a SYNC
 * constant, packets are requested synchronously and inspected inline. Otherwise, packets that
 * arrive off the main thread are merged per player in a ProtocolLibLocaleMailbox and drained by a
 * task that runs every tick. A missing locale or an unreadable packet goes to
 * failClosedFromPlayerThread. After close, the closed flag makes every later packet a no-op.
 */
package io.github.bravoto.norussianallowed.bukkit;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerOptions;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Collections;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class ProtocolLibLocaleListener extends PacketAdapter implements AutoCloseable {
    /**
     * Limits drains per tick, so a burst of queued players is spread over later ticks; drains not
     * reached stay queued.
     */
    private static final int MAX_LEGACY_DRAINS_PER_TICK = 256;
    /**
     * Resolved once by name. It is an empty array when this ProtocolLib has no SYNC option, and
     * that empty array is what selects the mailbox-and-timer path.
     */
    private static final ListenerOptions[] SYNC_OPTIONS = resolveSyncOptions();
    private final ProtocolManager protocolManager;
    private final LocaleProtection protection;
    private final ProtocolLibLocaleMailbox legacyMailbox = new ProtocolLibLocaleMailbox();
    /**
     * Drain tokens in arrival order; each token refers to one player's entry in legacyMailbox.
     */
    private final Queue<ProtocolLibLocaleMailbox.Drain> legacyDrains = new ConcurrentLinkedQueue<>();
    /**
     * Null when SYNC delivery is available, because no timer is needed then.
     */
    private final BukkitTask legacyDrainTask;
    private final AtomicBoolean closed = new AtomicBoolean();

    public ProtocolLibLocaleListener(Plugin plugin, LocaleProtection protection) {
        super(
                Objects.requireNonNull(plugin, "plugin"),
                ListenerPriority.NORMAL,
                Collections.singleton(PacketType.Play.Client.SETTINGS),
                SYNC_OPTIONS);
        this.protection = Objects.requireNonNull(protection, "protection");
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        // The timer starts after one tick and repeats every tick. If registering the packet
        // listener then throws, the timer is cancelled and the registration error is rethrown, so
        // a failed construction leaves no task running.
        BukkitTask drainTask = null;
        try {
            if (SYNC_OPTIONS.length == 0) {
                drainTask = plugin.getServer().getScheduler().runTaskTimer(
                        plugin, this::drainLegacyMailboxes, 1L, 1L);
            }
            this.protocolManager.addPacketListener(this);
        } catch (RuntimeException | LinkageError throwable) {
            if (drainTask != null) {
                try {
                    drainTask.cancel();
                } catch (RuntimeException | LinkageError ignored) {
                    // Preserve the original listener registration failure.
                }
            }
            throw throwable;
        }
        this.legacyDrainTask = drainTask;
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
        if (closed.get()) {
            return;
        }
        Player player = event.getPlayer();
        String locale;
        try {
            locale = event.getPacket().getStrings().readSafely(0);
        } catch (RuntimeException | LinkageError throwable) {
            dispatch(player, null, throwable);
            return;
        }
        // A null locale is reported as a failure so the player is failed closed rather than
        // skipped.
        if (locale == null) {
            dispatch(player, null, new IllegalArgumentException("The client settings locale is missing"));
            return;
        }
        dispatch(player, locale, null);
    }

    private void dispatch(Player player, String locale, Throwable packetFailure) {
        if (closed.get()) {
            return;
        }
        // Inspection runs inline with SYNC delivery or when the packet already arrives on the main
        // thread; only other threads use the mailbox.
        if (SYNC_OPTIONS.length != 0 || Bukkit.isPrimaryThread()) {
            inspectFromPlayerThread(player, locale, packetFailure);
            return;
        }
        ProtocolLibLocaleMailbox.Drain drain = packetFailure == null
                ? legacyMailbox.offerLocale(player, locale)
                : legacyMailbox.offerFailure(player, packetFailure);
        // A null drain means a token for this player is already queued and the new value was
        // merged into it, so no second token is queued.
        if (drain == null) {
            return;
        }
        legacyDrains.offer(drain);
        // Re-checks after queuing. If close ran between the first check and the offer, its
        // clearing may have missed this token, so the token is removed and its pending entry
        // abandoned.
        if (closed.get()) {
            legacyDrains.remove(drain);
            legacyMailbox.abandon(drain);
        }
    }

    /**
     * Runs on the main thread through the scheduler. A token that was abandoned or cleared yields
     * null Work and is skipped, as is a session that is not a Player.
     */
    private void drainLegacyMailboxes() {
        for (int drained = 0; drained < MAX_LEGACY_DRAINS_PER_TICK; drained++) {
            ProtocolLibLocaleMailbox.Drain drain = legacyDrains.poll();
            if (drain == null) {
                return;
            }
            ProtocolLibLocaleMailbox.Work work = legacyMailbox.drain(drain);
            Object session = drain.session();
            if (work == null || !(session instanceof Player)) {
                continue;
            }
            inspectFromPlayerThread((Player) session, work.locale(), work.failure());
        }
    }

    /**
     * A packet failure goes straight to failing closed. An exception thrown by inspect is failed
     * closed in the same way instead of escaping to the caller.
     */
    private void inspectFromPlayerThread(Player player, String locale, Throwable packetFailure) {
        if (packetFailure != null) {
            protection.failClosedFromPlayerThread(player, packetFailure);
            return;
        }
        try {
            protection.inspect(player, locale);
        } catch (RuntimeException | LinkageError throwable) {
            protection.failClosedFromPlayerThread(player, throwable);
        }
    }

    private static ListenerOptions[] resolveSyncOptions() {
        try {
            return new ListenerOptions[] { ListenerOptions.valueOf("SYNC") };
        } catch (IllegalArgumentException unsupported) {
            return new ListenerOptions[0];
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call run. The nested finally blocks still cancel the
        // timer and discard queued work if removing the listener throws.
        if (closed.compareAndSet(false, true)) {
            try {
                protocolManager.removePacketListener(this);
            } finally {
                try {
                    if (legacyDrainTask != null) {
                        legacyDrainTask.cancel();
                    }
                } finally {
                    legacyDrains.clear();
                    legacyMailbox.clear();
                }
            }
        }
    }
}
