/*
 * Reports the end of a raid between two factions, given as strings, together with the Raid object.
 * Only the three fields get Lombok getters, and the event cannot be cancelled.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Raid;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RaidEndEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    @Getter
    private String factionRaided;
    @Getter
    private String factionRaiding;
    @Getter
    private Raid raid;

    public RaidEndEvent(String factionRaided, String factionRaiding, Raid raid) {
        this.factionRaided = factionRaided;
        this.factionRaiding = factionRaiding;
        this.raid = raid;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
}
