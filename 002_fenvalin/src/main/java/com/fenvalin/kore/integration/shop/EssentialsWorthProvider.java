/*
 * Prices item stacks from the Essentials worth table and gives sell prices only.
 */
package com.fenvalin.kore.integration.shop;

import java.math.BigDecimal;

import net.ess3.api.IEssentials;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public class EssentialsWorthProvider implements ShopProvider {
    private IEssentials essentials;

    public EssentialsWorthProvider(){
        essentials=(IEssentials) Bukkit.getPluginManager().getPlugin("Essentials");
    }

    @Override
    public double getItemStackBuyPrice(ItemStack itemStack) {
        // Buying is not priced, so every stack gets -1.
        return -1;
    }

    @Override
    public double getItemStackSellPrice(ItemStack itemStack) {

        BigDecimal decimal = essentials.getWorth().getPrice(essentials, itemStack);
        // Worth is per item and is multiplied by the stack size, so a worth of 0.5 on 64 items
        // gives 32. No worth gives -1.
        return decimal == null ? -1 : decimal.doubleValue() * itemStack.getAmount();
    }
}
