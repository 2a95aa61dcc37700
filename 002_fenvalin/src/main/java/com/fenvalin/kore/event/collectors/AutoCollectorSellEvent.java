package com.fenvalin.kore.event.collectors;

import com.fenvalin.kore.object.CollectionBeacon;

import org.bukkit.event.HandlerList;

public class AutoCollectorSellEvent extends CollectorEvent
{
    private static final HandlerList handlerList = new HandlerList();

    private double moneyMade;

    public AutoCollectorSellEvent(CollectionBeacon collectionBeacon, double moneyMade)
    {
        super(collectionBeacon);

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
     * Gets the amount of money the auto-collector has made.
     *
     * @return the amount of money the auto-collector has made.
     */
    public double getMoneyMade() {
        return moneyMade;
    }

    /**
     * Sets the amount of money the auto-collector has made.
     *
     * @param moneyMade the amount of money the auto-collector has made.
     */
    public void setMoneyMade(double moneyMade) {
        this.moneyMade = moneyMade;
    }
}
