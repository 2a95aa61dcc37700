// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): only the members FactionsKore calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> allLists = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        allLists.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        baked = null;
    }

    public synchronized void unregister(Listener listener) {
        if (handlers.removeIf(registered -> registered.getListener() == listener))
            baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        if (handlers.removeIf(registered -> registered.getPlugin() == plugin))
            baked = null;
    }

    /** The listeners in the order they are called: by priority, then by registration. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] handlers = baked;
        if (handlers == null) {
            synchronized (this) {
                List<RegisteredListener> sorted = new ArrayList<>(this.handlers);
                sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
                baked = handlers = sorted.toArray(new RegisteredListener[0]);
            }
        }
        return handlers;
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : allLists)
            list.unregister(listener);
    }

    /** Every handler list made so far (the server uses it to drop a disabled plugin's listeners). */
    public static List<HandlerList> getHandlerLists() {
        return new ArrayList<>(allLists);
    }
}
