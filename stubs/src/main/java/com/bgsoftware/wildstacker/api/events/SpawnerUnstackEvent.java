// Stand-in for the WildStacker API (com.bgsoftware.wildstacker.api.events.SpawnerUnstackEvent): only the members FactionsKore calls.
package com.bgsoftware.wildstacker.api.events;

import com.bgsoftware.wildstacker.api.objects.StackedSpawner;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SpawnerUnstackEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final StackedSpawner spawner;
    private final int amount;
    private boolean cancelled;

    public SpawnerUnstackEvent(StackedSpawner spawner, int amount) {
        this.spawner = spawner;
        this.amount = amount;
    }

    public StackedSpawner getSpawner() {
        return spawner;
    }

    public int getAmount() {
        return amount;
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
