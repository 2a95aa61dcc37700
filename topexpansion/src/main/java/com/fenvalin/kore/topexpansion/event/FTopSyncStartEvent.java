package com.fenvalin.kore.topexpansion.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * An event that occurs when FactionsTop starts to recalculate faction worths.
 * Cancelling it skips this recalculation.
 */
public class FTopSyncStartEvent extends Event implements Cancellable {
    /**
     * Bukkit finds handlers through the static getHandlerList, so it and getHandlers must return
     * this same list.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private boolean cancelled;

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
