// Stand-in for the SkycadeShop API (net.skycade.skycadeshop.impl.skycade.shoppable.Item): an item for sale; FactionsKore reads its private "item" field.
package net.skycade.skycadeshop.impl.skycade.shoppable;

import net.skycade.skycadeshop.shop.Shoppable;

import org.bukkit.inventory.ItemStack;

public class Item implements Shoppable {
    private final ItemStack item;
    private final double unitBuyPrice;
    private final double unitSellPrice;

    public Item(ItemStack item, double unitBuyPrice, double unitSellPrice) {
        this.item = item;
        this.unitBuyPrice = unitBuyPrice;
        this.unitSellPrice = unitSellPrice;
    }

    @Override
    public boolean isBuyable() {
        return unitBuyPrice > 0;
    }

    @Override
    public boolean isSellable() {
        return unitSellPrice > 0;
    }

    @Override
    public double getUnitBuyPrice() {
        return unitBuyPrice;
    }

    @Override
    public double getUnitSellPrice() {
        return unitSellPrice;
    }
}
