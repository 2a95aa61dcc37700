/*
 * Bukkit event carrying the boss that was removed; it is not cancellable, so listeners can only
 * react to it.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.bosses.Boss;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BossRemoveEvent extends Event
{
    /**
     * The static list is returned by both accessors, so registration and dispatch use the same
     * handlers.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
    public HandlerList getHandlers() { return HANDLER_LIST; }

    private final Boss boss;

    public BossRemoveEvent(Boss boss) {
        this.boss = boss;
    }

    /**
     * @return The boss removed.
     */
    public Boss getBoss() { return this.boss; }
}
