package com.fenvalin.kore.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when the periodic clearing of the claims in the raiding outpost world is due. Cancel it to skip this
 * clearing; a new expiry time, if set, is when the next one is due.
 */
public class RaidingOutpostResetClaimsEvent extends Event implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private long newExpiryTimeMs;
    private boolean cancelled;

    /**
     * @return when the next clearing is due, in epoch millis, or 0 for the usual interval
     */
    public long getNewExpiryTimeMs() {
        return newExpiryTimeMs;
    }

    public void setNewExpiryTimeMs(long newExpiryTimeMs) {
        this.newExpiryTimeMs = newExpiryTimeMs;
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
