package com.fenvalin.kore.event.collectors;

import com.fenvalin.kore.object.CollectionBeacon;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Represents a player selling their inventory inside of a collector.
 *
 */
public class PlayerCollectorSellEvent extends CollectorEvent implements Cancellable {
    private static final HandlerList handlerList = new HandlerList();

    private final Player player;
    private double moneyMade;
    private boolean cancelled;

    /**
     * Construct a new player collector sell event
     *
     * @param collectionBeacon the collector that triggered this event
     * @param player the player who is getting the money
     * @param moneyMade the money that they are making
     */
    public PlayerCollectorSellEvent(CollectionBeacon collectionBeacon, Player player, double moneyMade) {
        super(collectionBeacon);

        this.player = player;
        this.moneyMade = moneyMade;
    }

    /**
     * Gets the static handler list
     *
     * @return the handler list
     */
    public static HandlerList getHandlerList() {
        return handlerList;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    /**
     * Get the player involved in the event
     *
     * @return the player
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Get the money that the player is going to be earning
     *
     * @return the money earned
     */
    public double getMoneyMade() {
        return moneyMade;
    }

    /**
     * Set the money that this player will earn from the beacon
     *
     * @param moneyMade the money made
     */
    public void setMoneyMade(double moneyMade) {
        this.moneyMade = moneyMade;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
