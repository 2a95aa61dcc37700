/*
 * Bridges the EconomyShopGUI plugin to Kore's shop events and price lookups. Before a transaction
 * completes, onTransact fires a Kore sell or buy event and copies that event's cancellation and
 * price back, so Kore listeners can veto or reprice it. Price lookups ask the plugin's hook and
 * report -1 when it has no price.
 */
package com.fenvalin.kore.integration.shop;

import com.fenvalin.kore.integration.shop.event.KoreShopBuyItemEvent;
import com.fenvalin.kore.integration.shop.event.KoreShopEvent;
import com.fenvalin.kore.integration.shop.event.KoreShopSellItemEvent;

import me.gypopo.economyshopgui.api.EconomyShopGUIHook;
import me.gypopo.economyshopgui.api.events.PreTransactionEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * An implementation for the EconomyShopGUI plugin.
 */
public class EconomyShopGUIProvider implements ShopProvider, Listener {
    @EventHandler(priority = EventPriority.HIGH)
    public void onTransact(PreTransactionEvent event) {
        //Ignore transactions without an item.
        ItemStack stack = event.getItemStack();
        if (stack == null) return;
        // The Kore event gets a copy of the stack, while the amount is still read from the
        // original.
        stack = stack.clone();

        //Call the correct event, and set properties.
        KoreShopEvent ranEvent;
        // Any transaction type whose name lacks SELL is treated as a buy.
        if (event.getTransactionType().name().contains("SELL"))
            ranEvent = new KoreShopSellItemEvent(event.getPlayer(), stack, event.getItemStack().getAmount(), event.getPrice());
        else
            ranEvent = new KoreShopBuyItemEvent(event.getPlayer(), stack, event.getItemStack().getAmount(), event.getPrice());
        ranEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(ranEvent);
        event.setCancelled(ranEvent.isCancelled());
        event.setPrice(ranEvent.getPrice());
    }

    @Override
    public double getItemStackBuyPrice(ItemStack itemStack) {
        Double itemBuyPrice = EconomyShopGUIHook.getItemBuyPrice(itemStack);
        // A null price from the hook becomes -1.
        return itemBuyPrice == null ? -1 : itemBuyPrice;
    }

    @Override
    public double getItemStackSellPrice(ItemStack itemStack) {
        Double itemSellPrice = EconomyShopGUIHook.getItemSellPrice(itemStack);
        return itemSellPrice == null ? -1 : itemSellPrice;
    }
}
