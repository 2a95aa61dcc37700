/*
 * Prices item stacks from the Skycade shop, looking up entries by material name and durability.
 */
package com.fenvalin.kore.integration.shop;

import net.skycade.skycadeshop.SkycadeShopPlugin;
import net.skycade.skycadeshop.shop.Shop;
import net.skycade.skycadeshop.shop.Shoppable;

import org.bukkit.inventory.ItemStack;

public class SkycadeShopProvider implements ShopProvider {

    @Override
    public double getItemStackBuyPrice(ItemStack itemStack) {
        Shop shop = SkycadeShopPlugin.getInstance().getShop();

        // The key has the form .item:NAME:durability. A missing entry, one that is not buyable or
        // one with a unit price of zero or less gives -1. Otherwise the result is unit price times
        // amount, so 2.5 for 16 items gives 40.
        Shoppable shoppable = shop.get(".item:" + itemStack.getType().name() + ":" + itemStack.getDurability()).orElse(null);
        return shoppable == null || !shoppable.isBuyable() || shoppable.getUnitBuyPrice() <= 0 ? -1 : shoppable.getUnitBuyPrice() * itemStack.getAmount();
    }

    @Override
    public double getItemStackSellPrice(ItemStack itemStack) {
        Shop shop = SkycadeShopPlugin.getInstance().getShop();

        // The same key and rules apply, using the sell flag and the sell unit price.
        Shoppable shoppable = shop.get(".item:" + itemStack.getType().name() + ":" + itemStack.getDurability()).orElse(null);
        return shoppable == null || !shoppable.isSellable() || shoppable.getUnitSellPrice() <= 0 ? -1 : shoppable.getUnitSellPrice() * itemStack.getAmount();
    }
}
