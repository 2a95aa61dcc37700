// Stand-in for the SkycadeShop API (net.skycade.skycadeshop.impl.skycade.event.PreSellTransactionEvent): fired before a player sells to the shop.
package net.skycade.skycadeshop.impl.skycade.event;

import net.skycade.skycadeshop.shop.Shoppable;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PreSellTransactionEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final Shoppable shoppable;
    private final int amount;
    private final double cost;
    private boolean cancelled;

    public PreSellTransactionEvent(Player player, Shoppable shoppable, int amount, double cost) {
        this.player = player;
        this.shoppable = shoppable;
        this.amount = amount;
        this.cost = cost;
    }

    public Player getPlayer() {
        return player;
    }

    public Shoppable getShoppable() {
        return shoppable;
    }

    public int getAmount() {
        return amount;
    }

    public double getCost() {
        return cost;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
