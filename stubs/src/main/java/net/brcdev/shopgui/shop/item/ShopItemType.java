// Stand-in for the ShopGUIPlus API (net.brcdev.shopgui.shop.item.ShopItemType): what a shop item is.
package net.brcdev.shopgui.shop.item;

public enum ShopItemType {
    ITEM
}
