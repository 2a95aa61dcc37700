package com.fenvalin.kore.event.outpost;

import com.fenvalin.kore.object.Outpost;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Represents a player in an outpost that is about to begin the capping process. Can be cancelled.
 */
public class OutpostPreCapEvent extends OutpostEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final Player player;
    private boolean cancelled;

    public OutpostPreCapEvent(Outpost outpost, Player player) {
        super(outpost);
        this.player = player;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    /**
     * Get the player involved.
     *
     * @return the player.
     */
    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
