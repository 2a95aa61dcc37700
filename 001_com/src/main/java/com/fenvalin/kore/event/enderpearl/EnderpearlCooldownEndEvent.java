package com.fenvalin.kore.event.enderpearl;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when an enderpearl cooldown is finished ticking.
 */
public class EnderpearlCooldownEndEvent extends Event {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private UUID playerUUID;

    public EnderpearlCooldownEndEvent(UUID who) {
        playerUUID = who;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    /**
     * Gets the UUID of the player that this cooldown end is occurring for
     *
     * @return the player's UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }


}
