// Stand-in for the ShopGUIPlus API (net.brcdev.shopgui.shop.item.ShopItem): only the members FactionsKore calls.
package net.brcdev.shopgui.shop.item;

import org.bukkit.inventory.ItemStack;

public interface ShopItem {
    ShopItemType getType();

    /** @return the item for sale */
    ItemStack getItem();

    double getBuyPriceForAmount(int amount);

    double getSellPriceForAmount(int amount);
}
