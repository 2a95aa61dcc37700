package com.fenvalin.kore.integration.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class KLandUnclaimEvent extends KLandEvent {
    private static final HandlerList handlerList = new HandlerList();

    /**
     * Constructor for an event called when land is unclaimed
     *
     * @param faction  faction the claim belonged to
     * @param world    name of the world of the claim
     * @param location chunk coordinates of the claim
     * @param player   player who unclaimed the land, or null
     */
    public KLandUnclaimEvent(String faction, String world, Integer[] location, Player player) {
        super(faction, world, location, player);
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
