package com.fenvalin.kore.event.outpost;

import com.fenvalin.kore.object.Outpost;

import org.bukkit.event.Event;

public abstract class OutpostEvent extends Event {
    private final Outpost outpost;

    public OutpostEvent(Outpost outpost) {
        this.outpost = outpost;
    }

    /**
     * Gets the outpost involved in this event.
     *
     * @return the outpost involved in this event.
     */
    public Outpost getOutpost() {
        return outpost;
    }
}
