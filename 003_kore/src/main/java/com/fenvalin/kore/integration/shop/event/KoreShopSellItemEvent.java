package com.fenvalin.kore.integration.shop.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a player sells items to the shop plugin; the price is what the player is paid.
 */
public class KoreShopSellItemEvent extends KoreShopEvent {
    private static final HandlerList handlerList = new HandlerList();

    public KoreShopSellItemEvent(Player player, ItemStack item, int amount, double price) {
        super(player, item, amount, price);
    }

    /**
     * @return the item sold
     */
    public ItemStack getSoldItem() {
        return item;
    }

    /**
     * @return how many of the item are sold
     */
    public int getSellAmount() {
        return amount;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
