package com.fenvalin.kore.topexpansion.event;

import com.fenvalin.kore.topexpansion.object.FTopEntry;

import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * An event that occurs when FactionsTop has retrieved all the data
 * it can and has fully calculated faction worths.
 */
public class FTopSyncEndEvent extends Event {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    /** The list of entries that was calculated. */
    private List<FTopEntry> entries;

    public FTopSyncEndEvent(List<FTopEntry> entries) {
        this.entries = entries;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    /**
     * This is the list the event was built with, not a copy, so changes made by listeners reach
     * the caller.
     */
    public List<FTopEntry> getEntries() {
        return entries;
    }
}
