package com.fenvalin.kore.event;

import com.fenvalin.kore.object.GenBlock;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class GenBlockUseEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private boolean isCancelled;
    private final Player owner;
    private final Location usedAt;
    private final GenBlock genBlock;

    public GenBlockUseEvent(Player owner, GenBlock genBlock, Location usedAt) {
        this.owner = owner;
        this.genBlock = genBlock;
        this.usedAt = usedAt;
    }

    /**
     * @return The location that the generator block was used at.
     */
    public Location getUsedAt() {
        return usedAt;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    /**
     * @return The player who used this generator block.
     */
    public Player getOwner() {
        return owner;
    }

    /**
     * @return The ID of the generator block.
     */
    public String getId() {
        return genBlock.getId();
    }

    /**
     * Gets the generator block associated with this event.
     *
     * @return The generator block.
     */
    public GenBlock genBlock() {
        return this.genBlock;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        isCancelled = cancel;
    }
}
