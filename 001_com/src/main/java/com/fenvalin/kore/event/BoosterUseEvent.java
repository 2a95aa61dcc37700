/*
 * Bukkit player event raised when a player uses a booster. It carries that booster and a cancel
 * flag that listeners may set, and the code that fires it decides what a cancelled use means.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Booster;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class BoosterUseEvent extends PlayerEvent implements Cancellable {
    /**
     * One handler list shared by all instances; Bukkit requires the static getHandlerList to
     * register listeners for this event type.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
    public HandlerList getHandlers() { return HANDLER_LIST; }

    private final Booster boosterUsed;
    private boolean cancelled;

    public BoosterUseEvent(Player who, Booster boosterUsed) {
        super(who);
        this.boosterUsed = boosterUsed;
    }

    /**
     * @return The booster used by the player.
     */
    public Booster getBoosterUsed() { return this.boosterUsed; }

    @Override
    public boolean isCancelled() { return this.cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
