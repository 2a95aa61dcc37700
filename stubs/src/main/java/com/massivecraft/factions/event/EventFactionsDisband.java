// Stand-in for the MassiveCore Factions API (com.massivecraft.factions.event.EventFactionsDisband): fired before a faction is disbanded.
package com.massivecraft.factions.event;

import com.massivecraft.factions.entity.Faction;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EventFactionsDisband extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Faction faction;
    private boolean cancelled;

    public EventFactionsDisband(Faction faction) {
        this.faction = faction;
    }

    public Faction getFaction() {
        return faction;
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
}
