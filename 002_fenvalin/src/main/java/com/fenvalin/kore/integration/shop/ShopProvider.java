package com.fenvalin.kore.integration.shop;

import org.bukkit.inventory.ItemStack;

/**
 * Represents a shop that contains items with buy/sell prices.
 */
public interface ShopProvider {
    /**
     * Gets the buy price of an item through the plugin.
     *
     * @param itemStack The item stack to get info for
     * @return The buy price of the item, or -1 if it is not buyable, or the plugin does not support the item.
     */
    double getItemStackBuyPrice(ItemStack itemStack);

    /**
     * Get the sell price of an item through the plugin.
     *
     * @param itemStack The item stack to get info for
     * @return The sell price of the item, or -1 if it is not sellable, or the plugin does not support the item.
     */
    double getItemStackSellPrice(ItemStack itemStack);
}
