package com.fenvalin.kore.integration.event;

import org.bukkit.event.HandlerList;

public class KLandUnclaimallEvent extends KFactionEvent {
    private static final HandlerList handlerList = new HandlerList();

    /**
     * Constructor for an event called when a faction unclaims all its land
     *
     * @param faction id of the faction
     */
    public KLandUnclaimallEvent(String faction) {
        super(faction);
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
