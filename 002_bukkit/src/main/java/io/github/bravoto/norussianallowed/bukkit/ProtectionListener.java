/*
 * Bukkit event handlers that send player-written text through ProtectionManager.inspectText: chat,
 * commands, sign lines, book title and pages, name-tag names and anvil rename results. When the
 * Decision is blocked, the handler cancels the event and hands the Decision to
 * ViolationDispatcher. Join and quit events open and release a LocaleProtection session, and the
 * client locale is read at join. A RuntimeException or LinkageError from the manager or from
 * BukkitCompatibility is turned into the dispatcher's protectionUnavailable Decision instead of
 * propagating. Blocked anvil renames are remembered per player and text for one second, so
 * repeated clicks on the result slot are refused without inspecting or dispatching again.
 */
package io.github.bravoto.norussianallowed.bukkit;

import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.Decision;
import io.github.bravoto.norussianallowed.core.PlayerIdentity;
import io.github.bravoto.norussianallowed.core.ProtectionManager;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

final class ProtectionListener implements Listener {
    /**
     * One second in nanoseconds. After a rename is blocked, the same player clicking the same text
     * is refused again without inspection until this long has passed.
     */
    private static final long RENAME_DEBOUNCE_NANOS = 1_000_000_000L;
    /**
     * Size cap for renameDebounce. Above it, pruneRenameDebounce sweeps at once instead of waiting
     * for the 256th insertion, and it clears the map if the sweep is not enough.
     */
    private static final int MAX_RENAME_DEBOUNCE_ENTRIES = 4_096;

    private final ProtectionManager manager;
    private final ViolationDispatcher dispatcher;
    private final BukkitCompatibility compatibility;
    private final LocaleProtection localeProtection;
    /**
     * Maps a (player UUID, rename text) pair to the System.nanoTime deadline until which that
     * rename stays blocked. Only blocked outcomes are stored.
     */
    private final ConcurrentMap<RenameKey, Long> renameDebounce = new ConcurrentHashMap<>();
    /**
     * Counts debounce insertions so that a full expiry sweep normally runs only on every 256th
     * insertion.
     */
    private final AtomicInteger renameInsertions = new AtomicInteger();

    ProtectionListener(
            ProtectionManager manager,
            ViolationDispatcher dispatcher,
            BukkitCompatibility compatibility,
            LocaleProtection localeProtection) {
        this.manager = Objects.requireNonNull(manager, "manager");
        this.dispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
        this.compatibility = Objects.requireNonNull(compatibility, "compatibility");
        this.localeProtection = Objects.requireNonNull(localeProtection, "localeProtection");
    }

    /**
     * The session is begun before the locale lookup. If the lookup fails, the join is handed to
     * failClosedFromPlayerThread. A null locale only skips the initial inspection.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        localeProtection.beginSession(player);
        String locale;
        try {
            locale = compatibility.currentLocale(player);
        } catch (RuntimeException | LinkageError throwable) {
            localeProtection.failClosedFromPlayerThread(player, throwable);
            return;
        }
        if (locale != null) {
            localeProtection.inspectInitial(player, locale);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        localeProtection.forget(event.getPlayer());
    }

    /**
     * ignoreCancelled skips chat that something else already cancelled. This is the asynchronous
     * chat event, so the manager and dispatcher may be called off the main thread here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Decision decision = inspectText(event.getPlayer(), ActionType.CHAT, event.getMessage());
        if (decision.blocked()) {
            event.setCancelled(true);
            dispatcher.dispatchText(event.getPlayer(), decision);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Decision decision = inspectText(event.getPlayer(), ActionType.COMMAND, event.getMessage());
        if (decision.blocked()) {
            event.setCancelled(true);
            dispatcher.dispatchText(event.getPlayer(), decision);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        // The lines are joined with newlines so the whole sign is inspected as one string; for
        // example lines "a", "b", "", "" become "a\nb\n\n".
        Decision decision = inspectText(player, ActionType.SIGN, String.join("\n", event.getLines()));
        if (decision.blocked()) {
            event.setCancelled(true);
            dispatcher.dispatchText(player, decision);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookEdit(PlayerEditBookEvent event) {
        Player player = event.getPlayer();
        BookMeta metadata = event.getNewBookMeta();
        // The title comes first if present, then each page prefixed by a newline. Title "T" with
        // pages "x" and "y" gives "T\nx\ny"; with no title the text starts with "\n".
        StringBuilder text = new StringBuilder();
        if (metadata.hasTitle()) {
            text.append(metadata.getTitle());
        }
        for (String page : metadata.getPages()) {
            text.append('\n').append(page);
        }
        Decision decision = inspectText(player, ActionType.BOOK, text.toString());
        if (decision.blocked()) {
            event.setCancelled(true);
            dispatcher.dispatchText(player, decision);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnvilResultClick(InventoryClickEvent event) {
        // In an anvil view, raw slot 2 is the result slot. Only a Player taking the result is
        // checked, and cancelling keeps the renamed item in the anvil.
        if (event.getRawSlot() != 2
                || event.getView().getType() != InventoryType.ANVIL
                || !(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        if (blockRename(player, event.getView(), event.getCurrentItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteraction(PlayerInteractEntityEvent event) {
        inspectEntityName(event);
    }


    /**
     * Only a name tag with a display name is inspected. If the held item cannot be read, the
     * interaction is cancelled and reported as protection unavailable rather than allowed.
     */
    private void inspectEntityName(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        ItemStack item;
        try {
            item = compatibility.interactionItem(event);
        } catch (RuntimeException | LinkageError throwable) {
            event.setCancelled(true);
            dispatcher.dispatchText(player, dispatcher.protectionUnavailable(throwable));
            return;
        }
        if (item == null || item.getType() != Material.NAME_TAG) {
            return;
        }
        ItemMeta metadata = item.getItemMeta();
        if (metadata == null || !metadata.hasDisplayName()) {
            return;
        }
        Decision decision = inspectText(player, ActionType.ENTITY_NAME, metadata.getDisplayName());
        if (decision.blocked()) {
            event.setCancelled(true);
            dispatcher.dispatchText(player, decision);
        }
    }

    /**
     * Gives every caller a Decision even when the manager throws. The error becomes the
     * dispatcher's protectionUnavailable result, which the caller then tests with blocked().
     */
    private Decision inspectText(Player player, ActionType action, String text) {
        try {
            return manager.inspectText(identity(player), action, text);
        } catch (RuntimeException | LinkageError throwable) {
            return dispatcher.protectionUnavailable(throwable);
        }
    }

    /**
     * A null text is treated as "". A live debounce entry returns true before any inspection or
     * message. Example: blocked at t=0, so the deadline is 1e9 ns. A click at 0.4 s returns true
     * silently; a click at 1.2 s is inspected again. Allowed text is never stored, so it is
     * inspected on every click.
     */
    private boolean blockRename(Player player, String text) {
        String safeText = text == null ? "" : text;
        RenameKey key = new RenameKey(player.getUniqueId(), safeText);
        long now = System.nanoTime();
        Long expiresAt = renameDebounce.get(key);
        if (expiresAt != null && expiresAt > now) {
            return true;
        }
        Decision decision = inspectText(player, ActionType.ITEM_RENAME, safeText);
        if (!decision.blocked()) {
            return false;
        }
        renameDebounce.put(key, now + RENAME_DEBOUNCE_NANOS);
        pruneRenameDebounce(now);
        dispatcher.dispatchText(player, decision);
        return true;
    }

    /**
     * If the rename text cannot be read, the click is blocked and protection is reported
     * unavailable instead of letting the item through.
     */
    private boolean blockRename(Player player, InventoryView view, ItemStack fallbackResult) {
        String renameText;
        try {
            renameText = compatibility.anvilRenameText(view, fallbackResult);
        } catch (RuntimeException | LinkageError throwable) {
            dispatcher.dispatchText(player, dispatcher.protectionUnavailable(throwable));
            return true;
        }
        return blockRename(player, renameText);
    }

    /**
     * The condition "(insertions & 0xFF) != 0" is true unless the count is a multiple of 256. So
     * with 100 entries, the 255th insertion returns early and the 256th sweeps out expired
     * deadlines. Any insertion that leaves more than 4,096 entries sweeps at once. If the map is
     * still over the cap after the sweep, it is cleared entirely, which also drops unexpired
     * entries.
     */
    private void pruneRenameDebounce(long now) {
        int insertions = renameInsertions.incrementAndGet();
        if ((insertions & 0xFF) != 0 && renameDebounce.size() <= MAX_RENAME_DEBOUNCE_ENTRIES) {
            return;
        }
        renameDebounce.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (renameDebounce.size() > MAX_RENAME_DEBOUNCE_ENTRIES) {
            renameDebounce.clear();
        }
    }

    private static PlayerIdentity identity(Player player) {
        // The identity is built from the UUID and the name the player has at the moment of
        // inspection.
        return new PlayerIdentity(player.getUniqueId(), player.getName());
    }

    /**
     * Debounce key that matches only when both the UUID and the exact text match. hashCode
     * combines the same two fields so it stays consistent with equals. Both fields are non-null
     * because blockRename passes the player's UUID and a text already defaulted to "".
     */
    private static final class RenameKey {
        private final UUID playerId;
        private final String input;

        private RenameKey(UUID playerId, String input) {
            this.playerId = playerId;
            this.input = input;
        }

        @Override
        public boolean equals(Object value) {
            if (this == value) {
                return true;
            }
            if (!(value instanceof RenameKey)) {
                return false;
            }
            RenameKey other = (RenameKey) value;
            return playerId.equals(other.playerId) && input.equals(other.input);
        }

        @Override
        public int hashCode() {
            return 31 * playerId.hashCode() + input.hashCode();
        }
    }

}
