/*
 * Cancellable event for placing a block that starts a new stacked spawner, carrying the block, the
 * entity type it spawns, the placing player, the starting count and the item used. Each field is
 * set once in the constructor and read through hand-written getters, so only the cancel flag can
 * change afterwards.
 */
package com.fenvalin.kore.event;

import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class StackedSpawnerCreateEvent extends Event implements Cancellable {
    private static final HandlerList handlerList = new HandlerList();
    private Block block;
    private EntityType entityType;
    private Player player;
    // The amount of spawners the stack is created with.
    private int createdWith;
    // The spawner item the stack was placed with.
    private ItemStack itemStack;
    /**
     * Defaults to false, so the event counts as not cancelled unless a listener calls
     * setCancelled(true).
     */
    boolean cancelled = false;

    public StackedSpawnerCreateEvent(Block block, EntityType entityType, Player player, int createdWith, ItemStack itemStack) {
        this.block = block;
        this.entityType = entityType;
        this.player = player;
        this.createdWith = createdWith;
        this.itemStack = itemStack;
    }

    public Block getBlock() {
        return block;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public Player getPlayer() {
        return player;
    }

    public int getCreatedWith() {
        return createdWith;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        this.cancelled = b;
    }

    /**
     * Bukkit looks up this static method when it registers listeners for this event class.
     */
    public static HandlerList getHandlerList() {
        return handlerList;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }
}
