/*
 * Bridges the SkycadeShop plugin to Kore's shop events and price lookups. Its pre-sell and pre-buy
 * handlers act only on plain item shoppables, read the item's stack through a reflective field
 * handle, fire the matching Kore event and copy back only its cancellation. Price lookups find the
 * catalogue entry by material and durability, and return -1 when there is no entry, the entry
 * cannot be bought or sold, or its unit price is not positive.
 */
package com.fenvalin.kore.integration.shop;

import com.fenvalin.kore.integration.shop.event.KoreShopBuyItemEvent;
import com.fenvalin.kore.integration.shop.event.KoreShopEvent;
import com.fenvalin.kore.integration.shop.event.KoreShopSellItemEvent;
import com.fenvalin.nms.reflection.FieldHandle;
import com.fenvalin.nms.reflection.FieldHandles;

import net.skycade.skycadeshop.SkycadeShopPlugin;
import net.skycade.skycadeshop.impl.skycade.event.PreBuyTransactionEvent;
import net.skycade.skycadeshop.impl.skycade.event.PreSellTransactionEvent;
import net.skycade.skycadeshop.impl.skycade.shoppable.Item;
import net.skycade.skycadeshop.shop.Shop;
import net.skycade.skycadeshop.shop.Shoppable;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * A ShopProvider implementation for the SkycadeShop shop.
 */
public class SkycadeShopProvider implements ShopProvider, Listener {
    /**
     * Looked up once per provider on the "item" field of Item and shared by both handlers; the
     * cast to ItemStack is unchecked.
     */
    private final FieldHandle<ItemStack> fieldHandle = (FieldHandle<ItemStack>) FieldHandles.getHandle("item", Item.class);

    @EventHandler(priority = EventPriority.HIGH)
    public void onSell(PreSellTransactionEvent event) {
        //Only plain item shoppables are handled.
        if (!(event.getShoppable() instanceof Item))
            return;
        Item item = (Item) event.getShoppable();
        ItemStack stack = fieldHandle.get(item);

        //Call a Kore event, set Kore properties.
        KoreShopEvent ranEvent = new KoreShopSellItemEvent(event.getPlayer(), stack, event.getAmount(), event.getCost());
        ranEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(ranEvent);
        // Only cancellation flows back; a price changed by Kore listeners is not applied to the
        // Skycade event.
        event.setCancelled(ranEvent.isCancelled());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBuy(PreBuyTransactionEvent event) {
        //Only plain item shoppables are handled.
        if (!(event.getShoppable() instanceof Item))
            return;
        Item item = (Item) event.getShoppable();
        ItemStack stack = fieldHandle.get(item);

        //Call a Kore event, set Kore properties.
        KoreShopEvent ranEvent = new KoreShopBuyItemEvent(event.getPlayer(), stack, event.getAmount(), event.getBaseCost());
        ranEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(ranEvent);
        event.setCancelled(ranEvent.isCancelled());
    }

    @Override
    public double getItemStackBuyPrice(ItemStack itemStack) {
        //Attempt to get a description of the shop item.
        Shop shop = SkycadeShopPlugin.getInstance().getShop();
        // The lookup key is built from the material name and durability, so a STONE stack with
        // durability 0 becomes ".item:STONE:0"; other item data does not take part.
        Shoppable shoppable = shop.get(".item:" + itemStack.getType().name() + ":" + itemStack.getDurability()).orElse(null);

        //If its buyable, return the correct value.
        if (shoppable == null)
            return -1;
        if (!shoppable.isBuyable() || shoppable.getUnitBuyPrice() <= 0)
            return -1;
        // The price scales with the stack size: a unit price of 2.5 and 16 items give 40.0.
        return shoppable.getUnitBuyPrice() * itemStack.getAmount();
    }

    @Override
    public double getItemStackSellPrice(ItemStack itemStack) {
        //Attempt to get a description of the shop item.
        Shop shop = SkycadeShopPlugin.getInstance().getShop();
        Shoppable shoppable = shop.get(".item:" + itemStack.getType().name() + ":" + itemStack.getDurability()).orElse(null);

        //If its sellable, return the correct value.
        if (shoppable == null)
            return -1;
        if (!shoppable.isSellable() || shoppable.getUnitSellPrice() <= 0)
            return -1;
        return shoppable.getUnitSellPrice() * itemStack.getAmount();
    }
}
