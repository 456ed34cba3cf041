/*
 * Lets the plugin call Bukkit methods that only some server versions have, by resolving them
 * reflectively once and invoking them through Method objects. The constructor leaves a field null
 * when the server lacks a method, and each operation checks those fields and falls back to older
 * API or a neutral value. Anvil rename-text methods are looked up per runtime view class and
 * cached, misses included. Every reflective call goes through invoke, which rethrows the target's
 * unchecked failures unwrapped.
 */
package io.github.bravoto.norussianallowed.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

final class BukkitCompatibility {
    private final Method playerLocale;
    private final Method localeChangeLocale;
    private final Method interactionHand;
    private final Method mainHandItem;
    private final Method offHandItem;
    private final ConcurrentMap<Class<?>, Method> renameTextMethods = new ConcurrentHashMap<>();
    /**
     * Negative cache of view classes known to lack getRenameText, so the failing lookup is not
     * repeated.
     */
    private final Set<Class<?>> viewsWithoutRenameText =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    BukkitCompatibility() {
        playerLocale = optionalMethod(Player.class, "getLocale");
        // The event class is named only as a string here, so this class still loads on servers
        // without that event.
        localeChangeLocale = optionalClassMethod(
                "org.bukkit.event.player.PlayerLocaleChangeEvent", "getLocale");
        interactionHand = optionalMethod(PlayerInteractEntityEvent.class, "getHand");
        mainHandItem = optionalMethod(PlayerInventory.class, "getItemInMainHand");
        offHandItem = optionalMethod(PlayerInventory.class, "getItemInOffHand");
    }
    /**
     * Gets {@link Player#getLocale()} from servers that support it.
     */
    String currentLocale(Player player) {
        // Null means the server cannot report locales. A reported value that is not a string,
        // including null, throws IllegalStateException instead.
        if (playerLocale == null) {
            return null;
        }
        return stringResult(invoke(playerLocale, player), "player locale");
    }
    boolean hasNativeLocaleEvents() {
        return playerLocale != null && localeChangeLocale != null;
    }
    /**
     * Reads the hand used without referencing newer Bukkit API directly.
     */
    ItemStack interactionItem(PlayerInteractEntityEvent event) {
        if (interactionHand == null || mainHandItem == null || offHandItem == null) {
            return event.getPlayer().getInventory().getItemInHand();
        }
        Object hand = invoke(interactionHand, event);
        // The hand is compared by its string form, so no newer enum is linked. Any other value,
        // including null, selects the main hand.
        Method itemMethod = "OFF_HAND".equals(String.valueOf(hand))
                ? offHandItem
                : mainHandItem;
        Object item = invoke(itemMethod, event.getPlayer().getInventory());
        // A result that is not an ItemStack, such as null, falls back to the legacy held item.
        return item instanceof ItemStack itemStack
                ? itemStack
                : event.getPlayer().getInventory().getItemInHand();
    }
    /**
     * Reads an anvil's current rename text when the view exposes it, falling back to the
     * result's display name.
     */
    String anvilRenameText(InventoryView view, ItemStack fallbackResult) {
        // Uses the runtime class, so a public getRenameText on the concrete view is found even if
        // the declared type lacks it.
        Method method = renameTextMethod(((Object) view).getClass());
        if (method != null) {
            Object value = invoke(method, view);
            if (value instanceof String renameText) {
                return renameText;
            }
        }
        return displayName(fallbackResult);
    }
    private Method renameTextMethod(Class<?> viewType) {
        Method cached = renameTextMethods.get(viewType);
        if (cached != null || viewsWithoutRenameText.contains(viewType)) {
            return cached;
        }
        try {
            Method discovered = viewType.getMethod("getRenameText");
            // When two threads discover the method at once, putIfAbsent keeps the first stored
            // instance and both threads return it.
            Method raced = renameTextMethods.putIfAbsent(viewType, discovered);
            return raced == null ? discovered : raced;
        } catch (NoSuchMethodException | SecurityException ignored) {
            viewsWithoutRenameText.add(viewType);
            return null;
        }
    }
    private static String displayName(ItemStack item) {
        // A null item, missing metadata or no display name all give the empty string.
        if (item == null) {
            return "";
        }
        ItemMeta metadata = item.getItemMeta();
        return metadata != null && metadata.hasDisplayName() ? metadata.getDisplayName() : "";
    }
    private static Method optionalMethod(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException | SecurityException ignored) {
            return null;
        }
    }
    private static Method optionalClassMethod(String className, String methodName) {
        try {
            Class<?> type = Class.forName(className);
            return optionalMethod(type, methodName);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }
    private static String stringResult(Object value, String description) {
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalStateException("The server returned an invalid " + description);
    }
    private static Object invoke(Method method, Object receiver) {
        try {
            return method.invoke(receiver);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("A Bukkit compatibility method is inaccessible",
                    exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            // Unchecked failures of the target are rethrown as they are, so callers catching
            // RuntimeException or LinkageError treat them like a direct call. Only checked causes
            // are wrapped.
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("A Bukkit compatibility method failed", cause);
        }
    }
}
