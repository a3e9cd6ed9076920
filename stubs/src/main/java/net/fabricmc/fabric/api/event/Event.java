// Stand-in for Fabric API's Event, written for Cactus Limiter.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Listeners in registration order; the host calls each of them when the event happens. */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The host's part: hands every listener to the call. */
    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }
}
