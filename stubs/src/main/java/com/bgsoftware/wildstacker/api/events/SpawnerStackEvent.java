// Stand-in for the WildStacker API (com.bgsoftware.wildstacker.api.events.SpawnerStackEvent): only the members FactionsKore calls.
package com.bgsoftware.wildstacker.api.events;

import com.bgsoftware.wildstacker.api.objects.StackedSpawner;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SpawnerStackEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final StackedSpawner spawner;
    private final StackedSpawner target;
    private boolean cancelled;

    public SpawnerStackEvent(StackedSpawner spawner, StackedSpawner target) {
        this.spawner = spawner;
        this.target = target;
    }

    public StackedSpawner getSpawner() {
        return spawner;
    }

    public StackedSpawner getTarget() {
        return target;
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
