// Stand-in for the MassiveCore Factions API (com.massivecraft.factions.event.EventFactionsMembershipChange): fired before a player joins or leaves a faction.
package com.massivecraft.factions.event;

import com.massivecraft.factions.entity.Faction;
import com.massivecraft.factions.entity.MPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EventFactionsMembershipChange extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final MPlayer mPlayer;
    private final Faction newFaction;
    private final MembershipChangeReason reason;
    private boolean cancelled;

    /**
     * @param mPlayer    the player, still in the old faction
     * @param newFaction the faction the player is in afterwards, the wilderness when leaving
     * @param reason     why
     */
    public EventFactionsMembershipChange(MPlayer mPlayer, Faction newFaction, MembershipChangeReason reason) {
        this.mPlayer = mPlayer;
        this.newFaction = newFaction;
        this.reason = reason;
    }

    public MPlayer getMPlayer() {
        return mPlayer;
    }

    public Faction getNewFaction() {
        return newFaction;
    }

    public MembershipChangeReason getReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    /** Why a player's faction changes. */
    public enum MembershipChangeReason {
        CREATE, JOIN, LEAVE, KICK, DISBAND
    }
}
