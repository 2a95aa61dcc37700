package com.fenvalin.kore.integration.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class JerryGenEvent extends Event implements Cancellable {
    private static final HandlerList handlerList = new HandlerList();
    private final Player player;
    private final Location usedAt;
    private final boolean infiniteBlock;
    private boolean cancelled = false;

    /**
     * Constructor for an event called when a gen bucket is placed
     *
     * @param player        player who placed the gen bucket
     * @param usedAt        location the gen bucket was used at
     * @param infiniteBlock true if the gen bucket generates an infinite block
     */
    public JerryGenEvent(Player player, Location usedAt, boolean infiniteBlock) {
        this.player = player;
        this.usedAt = usedAt;
        this.infiniteBlock = infiniteBlock;
    }

    public Player getPlayer() {
        return player;
    }

    public Location getUsedAt() {
        return usedAt;
    }

    public boolean isInfiniteBlock() {
        return infiniteBlock;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        cancelled = b;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
