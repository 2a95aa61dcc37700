// Stand-in for the Elysian Factions API (com.elysianpvp.factions.event.FactionCreateEvent): fired when a faction is created.
package com.elysianpvp.factions.event;

import com.elysianpvp.factions.factory.factions.Faction;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class FactionCreateEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Faction faction;

    public FactionCreateEvent(Faction faction) {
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
