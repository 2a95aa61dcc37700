// Stand-in for the Bukkit API (org.bukkit.event.EventException): only the members FactionsKore calls.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
