// Stand-in for Essentials (com.earth2me.essentials.items.transform.PluginItemTransformer): what FactionsKore implements.
package com.earth2me.essentials.items.transform;

import org.bukkit.inventory.ItemStack;

/**
 * Changes an item after a plugin's meta key in an item command, given the text after the key.
 */
@FunctionalInterface
public interface PluginItemTransformer {
    ItemStack apply(String data, ItemStack itemStack);
}
