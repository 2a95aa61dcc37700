// Stand-in for the FactionsUUID API (com.massivecraft.factions.event.LandUnclaimEvent): fired before a faction unclaims a chunk.
package com.massivecraft.factions.event;

import com.massivecraft.factions.FLocation;
import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.Faction;

import org.bukkit.event.HandlerList;

public class LandUnclaimEvent extends FactionPlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private final FLocation location;

    public LandUnclaimEvent(FLocation location, Faction faction, FPlayer fPlayer) {
        super(faction, fPlayer);
        this.location = location;
    }

    public FLocation getLocation() {
        return location;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
