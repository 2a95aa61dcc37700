package com.fenvalin.kore.integration.event;

import org.bukkit.event.HandlerList;

public class KPlayerLeaveEvent extends KFactionEvent {
    private static final HandlerList handlerList = new HandlerList();
    private final String player;

    /**
     * Constructor for an event called when a player leaves a faction
     *
     * @param faction id of the faction that was left
     * @param player  UUID of the player, as a string
     */
    public KPlayerLeaveEvent(String faction, String player) {
        super(faction);
        this.player = player;
    }

    /**
     * @return the UUID of the player who left, as a string
     */
    public String getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
