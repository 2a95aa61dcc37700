// Stand-in for the EconomyShopGUI API (me.gypopo.economyshopgui.api.EconomyShopGUIHook): only the members FactionsKore calls.
package me.gypopo.economyshopgui.api;

import me.gypopo.economyshopgui.EconomyShopGUI;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public final class EconomyShopGUIHook {
    private EconomyShopGUIHook() {
    }

    /** @return what the stack costs, or null if the shop does not sell it */
    public static Double getItemBuyPrice(ItemStack item) {
        return price(item, 0);
    }

    /** @return what the stack sells for, or null if the shop does not buy it */
    public static Double getItemSellPrice(ItemStack item) {
        return price(item, 1);
    }

    private static Double price(ItemStack item, int which) {
        double[] prices = ((EconomyShopGUI) Bukkit.getPluginManager().getPlugin("EconomyShopGUI")).getPrices(item.getType());
        return prices == null ? null : prices[which] * item.getAmount();
    }
}
