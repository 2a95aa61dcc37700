package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Koth;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when a koth ends, captured or ended early.
 */
public class KothEndEvent extends Event {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Koth koth;

    public KothEndEvent(Koth koth) {
        this.koth = koth;
    }

    /**
     * @return The KoTH that ended.
     */
    public Koth getKoth() {
        return koth;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }
}
