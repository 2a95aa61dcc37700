// Stand-in for the RoseStacker API (dev.rosewood.rosestacker.event.SpawnerUnstackEvent): only the members FactionsKore calls.
package dev.rosewood.rosestacker.event;

import dev.rosewood.rosestacker.stack.StackedSpawner;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SpawnerUnstackEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final StackedSpawner stack;
    private final int decreaseAmount;
    private boolean cancelled;

    public SpawnerUnstackEvent(StackedSpawner stack, int decreaseAmount) {
        this.stack = stack;
        this.decreaseAmount = decreaseAmount;
    }

    public StackedSpawner getStack() {
        return stack;
    }

    public int getDecreaseAmount() {
        return decreaseAmount;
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
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
