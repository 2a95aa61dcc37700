/*
 * Abstract Bukkit event carrying the collection beacon involved. Subclasses that keep these
 * handler methods share one static handler list, so a listener registered for this type receives
 * events from each such subclass.
 */
package com.fenvalin.kore.event.collectors;

import com.fenvalin.kore.object.CollectionBeacon;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public abstract class CollectorEvent extends Event
{
    private static final HandlerList handlerList = new HandlerList();

    private final CollectionBeacon collectionBeacon;

    public CollectorEvent(CollectionBeacon collectionBeacon) {
        this.collectionBeacon = collectionBeacon;
    }

    /**
     * Bukkit looks up this static method by reflection when registering listeners for this event
     * type.
     */
    public static HandlerList getHandlerList() {
        return handlerList;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    /**
     * Gets the collection beacon being used.
     *
     * @return the collection beacon being used.
     */
    public CollectionBeacon getCollectionBeacon() {
        return collectionBeacon;
    }
}
