// Stand-in for the Bukkit API (org.bukkit.event.Event): only the members FactionsKore calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    /** Paper: fires the event; false if it is cancellable and was cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable) || !((Cancellable) this).isCancelled();
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
