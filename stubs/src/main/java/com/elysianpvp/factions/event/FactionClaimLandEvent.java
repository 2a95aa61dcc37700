// Stand-in for the Elysian Factions API (com.elysianpvp.factions.event.FactionClaimLandEvent): fired when a faction claims a chunk.
package com.elysianpvp.factions.event;

import com.elysianpvp.factions.factory.factions.Faction;

import org.bukkit.Chunk;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class FactionClaimLandEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Faction faction;
    private final Chunk chunk;

    public FactionClaimLandEvent(Faction faction, Chunk chunk) {
        this.faction = faction;
        this.chunk = chunk;
    }

    public Faction getFaction() {
        return faction;
    }

    public Chunk getChunk() {
        return chunk;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
