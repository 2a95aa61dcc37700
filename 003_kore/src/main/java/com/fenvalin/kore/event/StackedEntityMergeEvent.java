/*
 * Reports that entities were merged into an existing stack, giving the stack, the location the
 * added entities came from and how many were added. The event has no setters and cannot be
 * cancelled.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.StackedEntity;

import lombok.AccessLevel;
import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

@Getter
public class StackedEntityMergeEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();

    private StackedEntity stackedEntity;
    /**
     * With the Lombok getter suppressed, the origin is read through getLocationFrom instead of
     * getFrom.
     */
    @Getter(AccessLevel.NONE)
    private Location from;
    private int amountAdded;

    public StackedEntityMergeEvent(StackedEntity stackedEntity, Location from, int amountAdded) {
        this.stackedEntity = stackedEntity;
        this.from = from;
        this.amountAdded = amountAdded;
    }

    public Location getLocationFrom() {
        return from;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }
}
