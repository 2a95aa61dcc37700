package com.fenvalin.kore.integration.shop.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Base of the events fired when a player trades items with the shop plugin.
 * The price can be changed, and the trade cancelled. Each subclass supplies its own HandlerList.
 */
public abstract class KoreShopEvent extends Event implements Cancellable {
    private final Player player;
    protected final ItemStack item;
    protected final int amount;
    private double price;
    private boolean cancelled;

    /**
     * @param player the player trading
     * @param item   the item traded
     * @param amount how many of the item are traded
     * @param price  what the trade costs or pays
     */
    public KoreShopEvent(Player player, ItemStack item, int amount, double price) {
        this.player = player;
        this.item = item;
        this.amount = amount;
        this.price = price;
    }

    /**
     * @return the player trading
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * @return what the trade costs or pays
     */
    public double getPrice() {
        return price;
    }

    /**
     * @param price the new price of the trade
     */
    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
