package io.github.bravoto.norussianallowed.bukkit;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLocaleChangeEvent;

/**
 * Forwards server locale change events to the locale protection.
 */
public final class NativeLocaleChangeListener implements Listener {
    private final LocaleProtection protection;

    /**
     * Creates a listener backed by the given locale protection.
     *
     * @param protection the shared locale protection coordinator
     */
    public NativeLocaleChangeListener(LocaleProtection protection) {
        this.protection = Objects.requireNonNull(protection, "protection");
    }

    /**
     * Inspects the locale reported by the event.
     *
     * @param event the locale event supplied by the server
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLocaleChange(PlayerLocaleChangeEvent event) {
        protection.inspect(event.getPlayer(), event.getLocale());
    }
}
