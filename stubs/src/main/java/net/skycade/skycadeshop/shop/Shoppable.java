// Stand-in for the SkycadeShop API (net.skycade.skycadeshop.shop.Shoppable): only the members FactionsKore calls.
package net.skycade.skycadeshop.shop;

public interface Shoppable {
    boolean isBuyable();

    boolean isSellable();

    double getUnitBuyPrice();

    double getUnitSellPrice();
}
