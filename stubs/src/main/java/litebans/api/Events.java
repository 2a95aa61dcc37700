// Stand-in for the LiteBans API (litebans.api.Events): only the members FactionsKore calls.
package litebans.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners about punishments being added and removed.
 */
public class Events {
    private static final Events EVENTS = new Events();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static Events get() {
        return EVENTS;
    }

    public void register(Listener listener) {
        listeners.add(listener);
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    void fireEntryAdded(Entry entry) {
        for (Listener listener : listeners)
            listener.entryAdded(entry);
    }

    void fireEntryRemoved(Entry entry) {
        for (Listener listener : listeners)
            listener.entryRemoved(entry);
    }

    public abstract static class Listener {
        public void entryAdded(Entry entry) {
        }

        public void entryRemoved(Entry entry) {
        }
    }
}
