// Stand-in for the SkycadeShop plugin (net.skycade.skycadeshop.SkycadeShopPlugin): only the members FactionsKore calls.
package net.skycade.skycadeshop;

import net.skycade.skycadeshop.shop.Shop;

import org.bukkit.plugin.java.JavaPlugin;

public class SkycadeShopPlugin extends JavaPlugin {
    private static SkycadeShopPlugin instance;
    private final Shop shop = new Shop();

    public SkycadeShopPlugin() {
        instance = this;
    }

    public static SkycadeShopPlugin getInstance() {
        return instance;
    }

    public Shop getShop() {
        return shop;
    }
}
