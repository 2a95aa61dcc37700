package com.fenvalin.kore.integration.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class KLandClaimEvent extends KLandEvent implements Cancellable{
    private static final HandlerList handlerList = new HandlerList();

    /**
     * Constructor for an event called when land is claimed
     *
     * @param faction          faction the claim belongs to
     * @param capturingFaction second faction value passed to the base event
     * @param location         location of the claim
     * @param player           player who claimed the land
     */
    public KLandClaimEvent(String faction, String capturingFaction, Integer[] location, Player player) {
        super(faction, capturingFaction, location, player);
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    private boolean cancelled = false;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        cancelled = b;
    }

}
