/*
 * Carries the owner, faction id and GenBlock of a gen block that has ended to Bukkit listeners,
 * using one class-wide handler list. The event cannot be cancelled, and its fields are set only in
 * the constructor.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.GenBlock;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class GenBlockEndEvent extends Event {
    /**
     * Bukkit keeps one static list per event class, and the static getHandlerList below exposes it
     * for listener registration.
     */
    private static final HandlerList handlers = new HandlerList();
    private final Player owner;
    private final String factionId;
    private final GenBlock genBlock;

    public GenBlockEndEvent(Player owner, String factionId, GenBlock genBlock) {
        this.owner = owner;
        this.factionId = factionId;
        this.genBlock = genBlock;
    }

    public Player getOwner() {
        return owner;
    }

    public String getFactionId() {
        return factionId;
    }

    public GenBlock getGenBlock() {
        return genBlock;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
