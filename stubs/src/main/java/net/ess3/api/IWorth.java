// Stand-in for the Essentials API (the worth list that IEssentials.getWorth() returns): only the members FactionsKore calls.
package net.ess3.api;

import java.math.BigDecimal;

import org.bukkit.inventory.ItemStack;

public interface IWorth {
    /** @return what one of the item sells for, or null if it has no worth */
    BigDecimal getPrice(IEssentials essentials, ItemStack itemStack);
}
