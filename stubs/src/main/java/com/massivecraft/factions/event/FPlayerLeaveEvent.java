// Stand-in for the FactionsUUID API (com.massivecraft.factions.event.FPlayerLeaveEvent): fired before a player leaves a faction.
package com.massivecraft.factions.event;

import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.Faction;

import org.bukkit.event.HandlerList;

/**
 * Unlike FactionsUUID, cancelling holds here for DISBAND and RESET.
 */
public class FPlayerLeaveEvent extends FactionPlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private final PlayerLeaveReason reason;

    public FPlayerLeaveEvent(FPlayer fPlayer, Faction faction, PlayerLeaveReason reason) {
        super(faction, fPlayer);
        this.reason = reason;
    }

    public PlayerLeaveReason getReason() {
        return reason;
    }

    /** Why a player leaves a faction. */
    public enum PlayerLeaveReason {
        LEAVE, DISBAND, RESET, JOINOTHER, KICKED, BANNED
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
