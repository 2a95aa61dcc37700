package com.fenvalin.kore.integration.shop.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a player buys items from the shop plugin; the price is what the player pays.
 */
public class KoreShopBuyItemEvent extends KoreShopEvent {
    private static final HandlerList handlerList = new HandlerList();

    public KoreShopBuyItemEvent(Player player, ItemStack item, int amount, double price) {
        super(player, item, amount, price);
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
