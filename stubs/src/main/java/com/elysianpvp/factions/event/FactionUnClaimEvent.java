// Stand-in for the Elysian Factions API (com.elysianpvp.factions.event.FactionUnClaimEvent): fired when a faction gives up a land.
package com.elysianpvp.factions.event;

import com.elysianpvp.factions.factory.factions.Faction;
import com.elysianpvp.factions.factory.factions.land.FactionLand;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class FactionUnClaimEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Faction faction;
    private final FactionLand land;

    public FactionUnClaimEvent(Faction faction, FactionLand land) {
        this.faction = faction;
        this.land = land;
    }

    public Faction getFaction() {
        return faction;
    }

    public FactionLand getLand() {
        return land;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
