/*
 * Cancellable event for a player using a gen block at a location, carrying the owner, the faction
 * id, the GenBlock and that location.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.GenBlock;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

@Getter
public class GenBlockUseEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    /**
     * For a boolean named this way, Lombok drops the is prefix, producing isCancelled() and
     * setCancelled(boolean), which satisfy Cancellable.
     */
    @Setter
    private boolean isCancelled;

    private final Player owner;
    private final String factionId;
    /**
     * The Lombok getter is switched off, so genBlock() below is the only accessor.
     */
    @Getter(AccessLevel.NONE)
    private final GenBlock genBlock;
    private final Location usedAt;

    public GenBlockUseEvent(Player owner, String factionId, GenBlock genBlock, Location usedAt) {
        this.owner = owner;
        this.factionId = factionId;
        this.genBlock = genBlock;
        this.usedAt = usedAt;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public GenBlock genBlock() {
        return genBlock;
    }
}
