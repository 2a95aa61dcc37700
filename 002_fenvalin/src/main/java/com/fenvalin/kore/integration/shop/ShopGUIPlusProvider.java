/*
 * Prices item stacks through the ShopGUIPlus API. A second path finds the shop item through a
 * method handle to the API's getShopItem method and prices that item by the stack's amount.
 */
package com.fenvalin.kore.integration.shop;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import net.brcdev.shopgui.ShopGuiPlusApi;
import net.brcdev.shopgui.shop.ShopItem;
import net.brcdev.shopgui.shop.ShopManager;

import org.bukkit.inventory.ItemStack;

public class ShopGUIPlusProvider implements ShopProvider {

    private MethodHandle getShopItemHandle;

    private boolean useMethodHandle;
    public ShopGUIPlusProvider() {
        // Reflection with setAccessible lets the handle reach getShopItem even if it is not
        // public. Any failure, including the method being absent, is swallowed and leaves the
        // handle path off.
        try{
            Method method = ShopGuiPlusApi.class.getDeclaredMethod("getShopItem", ItemStack.class);
            method.setAccessible(true);
            getShopItemHandle = MethodHandles.lookup().unreflect(method);
        }
        catch (Throwable ignored) {
            useMethodHandle = false;
        }
    }

    @Override
    public double getItemStackBuyPrice(ItemStack itemStack) {
        if(!useMethodHandle) return ShopGuiPlusApi.getItemStackPriceBuy(itemStack);
        try {
            ShopItem shopItem = (ShopItem)getShopItemHandle.invoke(itemStack);
            // On the handle path, a missing shop item or an entry that is not of type ITEM gives
            // -1. Otherwise the price is asked for the whole stack amount.
            if(shopItem == null) return -1;
            if(shopItem.getType() != ShopManager.ItemType.ITEM) return -1; //commands for example have no one-item price
            return shopItem.getBuyPriceForAmount(itemStack.getAmount());
        }catch (Throwable thr) {
            // Any failure while invoking the handle turns the handle path off for all later calls
            // on this instance, and this call is answered from the API instead.
            useMethodHandle = false;
            return ShopGuiPlusApi.getItemStackPriceBuy(itemStack);
        }
    }

    @Override
    public double getItemStackSellPrice(ItemStack itemStack) {
        if(!useMethodHandle) return ShopGuiPlusApi.getItemStackPriceSell(itemStack);
        try{
            ShopItem shopItem = (ShopItem)getShopItemHandle.invoke(itemStack);
            if(shopItem == null) return -1;
            if(shopItem.getType() != ShopManager.ItemType.ITEM) return -1; //commands for example have no one-item price
            return shopItem.getSellPriceForAmount(itemStack.getAmount());
        }catch (Throwable thr) {
            useMethodHandle = false;
            return ShopGuiPlusApi.getItemStackPriceSell(itemStack);
        }
    }
}
