package com.fenvalin.kore.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Called before a player gains mob coins; listeners may change the amount gained.
 */
public class MobCoinGainEvent extends PlayerEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
    public HandlerList getHandlers() { return HANDLER_LIST; }

    private final Reason reason;
    private int gained;

    public MobCoinGainEvent(Player who, int gained, Reason reason) {
        super(who);
        this.gained = gained;
        this.reason = reason;
    }

    /**
     * @return The mob coins the player gains.
     */
    public int getGained() { return this.gained; }

    public void setGained(int gained) { this.gained = gained; }

    /**
     * @return How the player gains the coins.
     */
    public Reason getReason() { return this.reason; }

    public enum Reason {
        /** Killing a mob. */
        NATURAL,
        /** Redeeming mob coin items. */
        ITEM
    }
}
