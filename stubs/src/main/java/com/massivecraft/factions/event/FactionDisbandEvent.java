// Stand-in for the FactionsUUID API (com.massivecraft.factions.event.FactionDisbandEvent): fired before a faction is disbanded.
package com.massivecraft.factions.event;

import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.Faction;

import org.bukkit.event.HandlerList;

public class FactionDisbandEvent extends FactionPlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    public FactionDisbandEvent(Faction faction, FPlayer fPlayer) {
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
