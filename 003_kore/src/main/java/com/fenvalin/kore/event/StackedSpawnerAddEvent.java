/*
 * Cancellable event for adding spawners to a stacked spawner. It carries the stack, the number to
 * add, the player, whether the addition happened while the stack was being created, and the item
 * the spawners came from. Getters and the cancel flag are written by hand here rather than
 * generated by Lombok.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.StackedSpawner;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class StackedSpawnerAddEvent extends Event implements Cancellable {
    private static final HandlerList handlerList = new HandlerList();
    private StackedSpawner stackedSpawner;
    private int amountToAdd;
    private Player player;
    // Whether the spawners were added as the stack was created (placed crouching).
    private boolean onCreate;
    // The spawner item the spawners were added from.
    private ItemStack itemStack;
    /**
     * Package-private and false by default. Because dispatch runs listeners before returning, a
     * listener that calls setCancelled(true) is visible through isCancelled to the code that fired
     * the event.
     */
    boolean cancelled = false;

    public StackedSpawnerAddEvent(StackedSpawner stackedSpawner, int amountToAdd, Player player, boolean onCreate, ItemStack itemStack) {
        this.stackedSpawner = stackedSpawner;
        this.amountToAdd = amountToAdd;
        this.player = player;
        this.onCreate = onCreate;
        this.itemStack = itemStack;
    }

    public Player getPlayer() {
        return player;
    }

    public int getAmountToAdd() {
        return amountToAdd;
    }

    public StackedSpawner getStackedSpawner() {
        return stackedSpawner;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        this.cancelled = b;
    }
}
