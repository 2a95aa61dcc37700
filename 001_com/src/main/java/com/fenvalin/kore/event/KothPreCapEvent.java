/*
 * Cancellable event raised before a player would capture a KoTH. It gives listeners the KoTH and
 * that player so they can veto the capture by setting the cancel flag.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Koth;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class KothPreCapEvent extends Event implements Cancellable
{
    private static final HandlerList HANDLER_LIST = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
    public HandlerList getHandlers() { return HANDLER_LIST; }

    private final Koth koth;
    /**
     * Kept as a field because the class extends plain Event, which has no player of its own.
     */
    private final Player player;
    /**
     * Starts false; the capture is only blocked if the firing code checks this after dispatch.
     */
    private boolean cancelled;

    public KothPreCapEvent(Koth koth, Player player) {
        this.koth = koth;
        this.player = player;
    }

    /**
     * @return The KoTH associated with this event.
     */
    public Koth getKoth() { return this.koth; }

    /**
     * Gets the player that would capture the KoTH.
     *
     * @return The capturing player.
     */
    public Player getPlayer() { return this.player; }

    @Override
    public boolean isCancelled() { return this.cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
