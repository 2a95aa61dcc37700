/*
 * Carries the player and the envoy crate for listeners once a meteor crate is unlocked; it is not
 * Cancellable, so listeners can only react.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.envoys.EnvoyCrate;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Called when a player unlocks a meteor crate.
 */
public class MeteorCollectEvent extends PlayerEvent
{
    /**
     * The static list is shared by every instance, and getHandlers returns that same list, so all
     * these events reach one set of listeners.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
    public HandlerList getHandlers() { return HANDLER_LIST; }

    private final EnvoyCrate crate;

    public MeteorCollectEvent(Player player, EnvoyCrate crate) {
        super(player);
        this.crate = crate;
    }

    /**
     * @return The crate that was unlocked.
     */
    public EnvoyCrate getCrate() { return this.crate; }
}
