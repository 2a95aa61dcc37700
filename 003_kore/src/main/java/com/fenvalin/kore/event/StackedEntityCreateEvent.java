/*
 * Cancellable event for creating a stack of one entity type at a location, carrying the number of
 * entities in the new stack.
 */
package com.fenvalin.kore.event;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

@Getter
public class StackedEntityCreateEvent extends Event implements Cancellable {
    private static final HandlerList handlerList = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    private Location stackLocation;
    private EntityType mergeType;
    private int totalInStack;
    /**
     * Lombok generates isCancelled() and setCancelled(boolean) from this name. The constructor
     * sets the flag to false, which is also the field's default.
     */
    @Setter
    private boolean isCancelled;

    public StackedEntityCreateEvent(Location location, EntityType mergeType, int totalInStack) {
        this.stackLocation = location;
        this.mergeType = mergeType;
        this.totalInStack = totalInStack;
        this.isCancelled = false;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }
}
