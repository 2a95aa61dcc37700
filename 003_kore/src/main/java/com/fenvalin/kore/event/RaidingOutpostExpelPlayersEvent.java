package com.fenvalin.kore.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when the raiding outpost sends every player out of its world, so that features holding players there
 * (spectators, roamers) let them go first.
 */
public class RaidingOutpostExpelPlayersEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
}
