/*
 * Cancellable event for a raid about to start, naming the raided faction and the raiding faction
 * as strings, along with the Raid.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Raid;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

@Getter
public class RaidStartEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private String factionRaided;
    private String factionRaiding;
    private Raid raid;
    /**
     * Lombok turns this boolean into isCancelled() and setCancelled(boolean), satisfying
     * Cancellable, and it stays false until a listener sets it.
     */
    @Setter
    private boolean isCancelled;

    public RaidStartEvent(String factionRaided, String factionRaiding, Raid raid) {
        this.factionRaided = factionRaided;
        this.factionRaiding = factionRaiding;
        this.raid = raid;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
}
