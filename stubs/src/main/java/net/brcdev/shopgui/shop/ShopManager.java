// Stand-in for the ShopGUIPlus API (net.brcdev.shopgui.shop.ShopManager): only the shop actions FactionsKore reads.
package net.brcdev.shopgui.shop;

public class ShopManager {

    /** What a player does in a shop. */
    public enum ShopAction {
        BUY, SELL, SELL_ALL
    }
}
