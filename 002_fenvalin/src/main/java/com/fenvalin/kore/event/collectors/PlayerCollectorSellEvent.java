package com.fenvalin.kore.event.collectors;

import com.fenvalin.kore.object.CollectionBeacon;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerCollectorSellEvent extends CollectorEvent
{
    private static final HandlerList handlerList = new HandlerList();

    private final Player player;
    private double moneyMade;

    public PlayerCollectorSellEvent(CollectionBeacon collectionBeacon, Player player, double moneyMade)
    {
        super(collectionBeacon);

        this.player = player;
        this.moneyMade = moneyMade;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    /**
     * Gets the player selling.
     *
     * @return the player selling.
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Gets the amount of money made.
     *
     * @return the amount of money made.
     */
    public double getMoneyMade() {
        return moneyMade;
    }

    /**
     * Sets the amount of money made.
     *
     * @param moneyMade the amount of money made.
     */
    public void setMoneyMade(double moneyMade) {
        this.moneyMade = moneyMade;
    }
}
