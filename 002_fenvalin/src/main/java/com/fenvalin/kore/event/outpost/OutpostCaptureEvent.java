/*
 * Bukkit event fired when an outpost is captured, carrying the outpost and the captor's name. It
 * keeps its own static handler list, which Bukkit finds through getHandlerList.
 */
package com.fenvalin.kore.event.outpost;

import com.fenvalin.kore.object.Outpost;

import org.bukkit.event.HandlerList;

public class OutpostCaptureEvent extends OutpostEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    /**
     * The captor is held as a plain string, exactly as passed in.
     */
    private final String captor;

    public OutpostCaptureEvent(Outpost outpost, String captor) {
        super(outpost);

        this.captor = captor;
    }

    /**
     * Returns this class's own list, so listeners registered here receive only capture events.
     */
    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    /**
     * Gets the captor of this outpost.
     *
     * @return the captor of this outpost.
     */
    public String getCaptor() {
        return captor;
    }
}
