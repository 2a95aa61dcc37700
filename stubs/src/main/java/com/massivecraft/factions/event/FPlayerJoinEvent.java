// Stand-in for the FactionsUUID API (com.massivecraft.factions.event.FPlayerJoinEvent): fired before a player joins a faction.
package com.massivecraft.factions.event;

import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.Faction;

import org.bukkit.event.HandlerList;

public class FPlayerJoinEvent extends FactionPlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private final PlayerJoinReason reason;

    public FPlayerJoinEvent(FPlayer fPlayer, Faction faction, PlayerJoinReason reason) {
        super(faction, fPlayer);
        this.reason = reason;
    }

    public PlayerJoinReason getReason() {
        return reason;
    }

    /** Why a player joins a faction. */
    public enum PlayerJoinReason {
        CREATE, LEADER, COMMAND
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
