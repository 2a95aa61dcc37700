/*
 * Carries a request to remove an amount from a stacked spawner, along with the player involved,
 * through Bukkit's event system, so that listeners can cancel it by setting the cancelled flag.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.StackedSpawner;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

@Getter
public class StackedSpawnerRemoveEvent extends Event implements Cancellable {
    /**
     * Shared by every instance and returned by both handler methods, so registering listeners and
     * dispatching the event use the same list.
     */
    private static final HandlerList handlerList = new HandlerList();
    private StackedSpawner stackedSpawner;
    private int amountToRemove;
    private Player player;
    /**
     * Starts false; a listener sets it through setCancelled, and the caller can read it through
     * isCancelled after the event is fired.
     */
    boolean cancelled = false;

    public StackedSpawnerRemoveEvent(StackedSpawner stackedSpawner, int amountToRemove, Player player) {
        this.stackedSpawner = stackedSpawner;
        this.amountToRemove = amountToRemove;
        this.player = player;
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
     * Bukkit looks for this static method on each event class when it registers listeners.
     */
    public static HandlerList getHandlerList() {
        return handlerList;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }
}
