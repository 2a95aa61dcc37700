/*
 * Hands ShopGUIPlus transactions to Kore. A high-priority listener turns each pre-transaction
 * whose shop item has a stack into a Kore buy or sell event and writes that event's cancel state
 * and price back. Price lookups use the ShopGuiPlusApi price methods while useMethodHandle is
 * false. Otherwise they invoke the getShopItem handle and price by the stack's amount. The
 * constructor prepares that handle. Any failure on the handle path clears useMethodHandle, so
 * later lookups go straight to the API.
 */
package com.fenvalin.kore.integration.shop;

import com.fenvalin.kore.integration.shop.event.KoreShopBuyItemEvent;
import com.fenvalin.kore.integration.shop.event.KoreShopEvent;
import com.fenvalin.kore.integration.shop.event.KoreShopSellItemEvent;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import net.brcdev.shopgui.ShopGuiPlusApi;
import net.brcdev.shopgui.event.ShopPreTransactionEvent;
import net.brcdev.shopgui.shop.ShopManager;
import net.brcdev.shopgui.shop.item.ShopItem;
import net.brcdev.shopgui.shop.item.ShopItemType;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * A ShopProvider implementation for the ShopGUIPlus shop.
 */
public class ShopGUIPlusProvider implements ShopProvider, Listener {
    private MethodHandle getShopItemHandle;
    /**
     * Gates the handle path in both price methods, and every assignment shown sets it to false.
     */
    private boolean useMethodHandle;

    public ShopGUIPlusProvider() {
        try {
            // Look up the API's getShopItem method through a method handle.
            Method method = ShopGuiPlusApi.class.getDeclaredMethod("getShopItem", ItemStack.class);
            // setAccessible lets unreflect succeed even if the method is not public, and any
            // exception from the lookup falls into the catch below.
            method.setAccessible(true);
            getShopItemHandle = MethodHandles.lookup().unreflect(method);
        } catch (Throwable ignored) {
            // Fall back to the API price methods.
            useMethodHandle = false;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onTransact(ShopPreTransactionEvent event) {
        //Ignore transactions without an item.
        ItemStack stack = event.getShopItem().getItem();
        if (stack == null) return;

        // Kore listeners receive a copy rather than the stack the shop item holds.
        stack = stack.clone();

        //Make a new Kore event, set event properties.
        KoreShopEvent ranEvent;
        // Both SELL and SELL_ALL map to a sell event, and every other action becomes a buy event.
        if (event.getShopAction() == ShopManager.ShopAction.SELL_ALL || event.getShopAction() == ShopManager.ShopAction.SELL)
            ranEvent = new KoreShopSellItemEvent(event.getPlayer(), stack, event.getAmount(), event.getPrice());
        else
            ranEvent = new KoreShopBuyItemEvent(event.getPlayer(), stack, event.getAmount(), event.getPrice());
        // Seeding the cancel state lets an earlier cancellation stand unless a Kore listener
        // reverses it.
        ranEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(ranEvent);
        event.setCancelled(ranEvent.isCancelled());
        event.setPrice(ranEvent.getPrice());
    }

    @Override
    public double getItemStackBuyPrice(ItemStack itemStack) {
        // Just use the API if we don't have method handles
        if (!useMethodHandle) {
            return ShopGuiPlusApi.getItemStackPriceBuy(itemStack);
        }

        try {
            // A null result, or a shop item whose type is not ITEM, is reported as -1.
            ShopItem shopItem = (ShopItem) getShopItemHandle.invoke(itemStack);
            if (shopItem == null)
                return -1;

            if (shopItem.getType() != ShopItemType.ITEM) {
                return -1;
            }

            // The price covers the whole stack, so a stack of 16 is priced by
            // getBuyPriceForAmount(16).
            return shopItem.getBuyPriceForAmount(itemStack.getAmount());
        } catch (Throwable thr) {
            // A failed handle call disables the handle for later calls and answers this one from
            // the API.
            useMethodHandle = false;
            return ShopGuiPlusApi.getItemStackPriceBuy(itemStack);
        }
    }

    @Override
    public double getItemStackSellPrice(ItemStack itemStack) {
        // Just use the API if we don't have method handles
        if (!useMethodHandle) {
            return ShopGuiPlusApi.getItemStackPriceSell(itemStack);
        }

        try {
            ShopItem shopItem = (ShopItem) getShopItemHandle.invoke(itemStack);
            // Unlike EconomyShopGUIProvider, an unknown item's sell price here is -1, not 0.
            if (shopItem == null)
                return -1;

            if (shopItem.getType() != ShopItemType.ITEM) {
                return -1;
            }

            // Priced for the stack's full amount, as in the buy path.
            return shopItem.getSellPriceForAmount(itemStack.getAmount());
        } catch (Throwable thr) {
            // Same fallback as the buy path: later sell and buy lookups skip the handle.
            useMethodHandle = false;
            return ShopGuiPlusApi.getItemStackPriceSell(itemStack);
        }
    }
}
