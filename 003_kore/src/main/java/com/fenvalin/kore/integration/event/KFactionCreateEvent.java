package com.fenvalin.kore.integration.event;

import org.bukkit.event.HandlerList;

public class KFactionCreateEvent extends KFactionEvent {
    private static final HandlerList handlerList = new HandlerList();

    /**
     * Constructor for an event called when a faction is created
     *
     * @param faction id of the new faction
     */
    public KFactionCreateEvent(String faction) {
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
