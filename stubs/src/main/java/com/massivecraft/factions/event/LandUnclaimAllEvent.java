// Stand-in for the FactionsUUID API (com.massivecraft.factions.event.LandUnclaimAllEvent): fired before a faction unclaims all its land.
package com.massivecraft.factions.event;

import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.Faction;

import org.bukkit.event.HandlerList;

public class LandUnclaimAllEvent extends FactionPlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    public LandUnclaimAllEvent(Faction faction, FPlayer fPlayer) {
        super(faction, fPlayer);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
