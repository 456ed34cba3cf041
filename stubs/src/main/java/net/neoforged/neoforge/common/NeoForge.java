/* Stand-in for NeoForge, which no registry serves: only the members this project calls. */
package net.neoforged.neoforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = new Bus();

    private NeoForge() {
    }

    /**
     * Each listener gets only the events of its own type. A listener's type is known only to its
     * own code, so an event of another type fails the cast at the listener's entry; such a
     * failure has this bus as the top of its stack, as the listener's generated class is hidden
     * from stack traces, while a failure inside a listener does not.
     */
    private static final class Bus implements IEventBus {
        private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(Consumer<T> listener) {
            listeners.add((Consumer<Event>) listener);
        }

        @Override
        public <T extends Event> T post(T event) {
            for (Consumer<Event> listener : listeners) {
                try {
                    listener.accept(event);
                } catch (ClassCastException exception) {
                    StackTraceElement top = exception.getStackTrace()[0];
                    if (!top.getClassName().equals(Bus.class.getName()) || !top.getMethodName().equals("post")) {
                        throw exception;
                    }
                }
            }
            return event;
        }
    }
}
