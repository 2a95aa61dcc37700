// Stand-in for the ShopGUIPlus API (net.brcdev.shopgui.ShopGuiPlusApi): only the members FactionsKore calls.
package net.brcdev.shopgui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.brcdev.shopgui.shop.item.ShopItem;
import net.brcdev.shopgui.spawner.external.provider.ExternalSpawnerProvider;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ShopGuiPlusApi {
    // The items of the loaded shops (ShopGUIPlus does not run on the stand-in server, so there are none)
    private static final Map<Material, ShopItem> SHOP_ITEMS = new ConcurrentHashMap<>();

    // The plugin that supplies spawner items, once one registers
    private static volatile ExternalSpawnerProvider spawnerProvider;

    private ShopGuiPlusApi() {
    }

    public static void registerSpawnerProvider(ExternalSpawnerProvider provider) {
        spawnerProvider = provider;
    }

    /**
     * Nothing in this stub fills SHOP_ITEMS, so both price methods always give -1; ShopGUIPlus
     * searches its loaded shops.
     */
    private static ShopItem getShopItem(ItemStack item) {
        return SHOP_ITEMS.get(item.getType());
    }

    /** @return what the stack costs, or -1 if no shop sells it */
    public static double getItemStackPriceBuy(ItemStack item) {
        ShopItem shopItem = getShopItem(item);
        return shopItem == null ? -1 : shopItem.getBuyPriceForAmount(item.getAmount());
    }

    /** @return what the stack sells for, or -1 if no shop buys it */
    public static double getItemStackPriceSell(ItemStack item) {
        ShopItem shopItem = getShopItem(item);
        return shopItem == null ? -1 : shopItem.getSellPriceForAmount(item.getAmount());
    }
}
