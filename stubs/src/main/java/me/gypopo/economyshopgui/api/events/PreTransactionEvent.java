// Stand-in for the EconomyShopGUI API (me.gypopo.economyshopgui.api.events.PreTransactionEvent): fired before a player sells to the shop.
package me.gypopo.economyshopgui.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PreTransactionEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final ItemStack itemStack;
    private final TransactionType transactionType;
    private double price;
    private boolean cancelled;

    public PreTransactionEvent(Player player, ItemStack itemStack, double price, TransactionType transactionType) {
        this.player = player;
        this.itemStack = itemStack;
        this.price = price;
        this.transactionType = transactionType;
    }

    public Player getPlayer() {
        return player;
    }

    /** @return the items traded */
    public ItemStack getItemStack() {
        return itemStack;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public double getPrice() {
        return price;
    }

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

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    /** The kinds of trade made here. */
    public enum TransactionType {
        /**
         * Only SELL is defined in this stub; the real plugin's TransactionType also has other
         * kinds of trade, such as buying.
         */
        SELL
    }
}
