// Stand-in for the Elysian Factions API (com.elysianpvp.factions.event.FactionDisbandEvent): fired when a faction is disbanded.
package com.elysianpvp.factions.event;

import com.elysianpvp.factions.factory.factions.Faction;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class FactionDisbandEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Faction faction;

    public FactionDisbandEvent(Faction faction) {
        this.faction = faction;
    }

    public Faction getFaction() {
        return faction;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
