package com.fenvalin.kore.event;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fires when a player places a chunk buster, before it starts busting.
 */
public class ChunkBusterUseEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlerList = new HandlerList();

    /** Where the chunk buster was placed */
    @Getter
    private final Location location;
    /** The radius in chunks, 0 if unknown */
    @Getter
    private final int radius;
    private boolean cancelled;

    public ChunkBusterUseEvent(Player who, Location location) {
        this(who, location, 0);
    }

    public ChunkBusterUseEvent(Player who, Location location, int radius) {
        super(who);
        this.location = location;
        this.radius = radius;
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
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
