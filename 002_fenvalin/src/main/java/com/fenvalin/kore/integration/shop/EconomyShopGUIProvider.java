/*
 * Adapts EconomyShopGUI's static buy and sell price lookups to ShopProvider, returning -1 whenever
 * the lookup gives no price.
 */
package com.fenvalin.kore.integration.shop;

import me.gypopo.economyshopgui.api.EconomyShopGUIHook;

import org.bukkit.inventory.ItemStack;

public class EconomyShopGUIProvider implements ShopProvider {

    @Override
    public double getItemStackBuyPrice(ItemStack itemStack) {
        Double buyPrice = EconomyShopGUIHook.getItemBuyPrice(itemStack);
        // Unboxing a null Double would throw, so null maps to -1 first.
        return buyPrice == null ? -1 : buyPrice;
    }

    @Override
    public double getItemStackSellPrice(ItemStack itemStack) {
        Double sellPrice = EconomyShopGUIHook.getItemSellPrice(itemStack);
        return sellPrice == null ? -1 : sellPrice;
    }
}
