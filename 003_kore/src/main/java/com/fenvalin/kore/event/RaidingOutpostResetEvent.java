package com.fenvalin.kore.event;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when the raiding outpost's world is reset.
 */
public class RaidingOutpostResetEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();

    private final World world;

    public RaidingOutpostResetEvent(World world) {
        this.world = world;
    }

    /**
     * @return the world that was reset
     */
    public World getWorld() {
        return world;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
