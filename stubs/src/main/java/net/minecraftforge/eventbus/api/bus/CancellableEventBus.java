/* Stand-in for Forge, which no registry serves: only the members this project calls. */
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A bus whose listeners return true to cancel the event; the listeners after a cancelling one
 * are not called.
 */
public final class CancellableEventBus<T> {
    private final List<Predicate<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Predicate<T> listener) {
        listeners.add(listener);
    }

    /**
     * True when a listener cancelled the event.
     */
    public boolean post(T event) {
        for (Predicate<T> listener : listeners) {
            if (listener.test(event)) {
                return true;
            }
        }
        return false;
    }
}
