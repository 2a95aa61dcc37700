/*
 * Player event raised when a player starts a chunk bust, exposing that chunk bust instance;
 * listeners cannot cancel it.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.ChunkBust;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class ChunkBusterStartEvent extends PlayerEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
    public HandlerList getHandlers() { return HANDLER_LIST; }

    private final ChunkBust chunkBust;

    /**
     * The chunk bust is kept by reference, so listeners see the same instance the caller passed
     * in.
     */
    public ChunkBusterStartEvent(Player who, ChunkBust busting) {
        super(who);

        this.chunkBust = busting;
    }

    /**
     * @return The chunk busting instance used by the player.
     */
    public ChunkBust getChunkBust() { return this.chunkBust; }
}
