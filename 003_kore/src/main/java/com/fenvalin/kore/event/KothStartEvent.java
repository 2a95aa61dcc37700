package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Koth;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when a koth is about to start, by its schedule, a flare or an admin. Cancel it to keep the koth inactive.
 */
public class KothStartEvent extends Event implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Koth koth;
    private boolean cancelled;

    public KothStartEvent(Koth koth) {
        this.koth = koth;
    }

    /**
     * @return The KoTH that is starting.
     */
    public Koth getKoth() {
        return koth;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }
}
