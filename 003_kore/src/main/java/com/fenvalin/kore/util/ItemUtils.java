package com.fenvalin.kore.util;

import org.bukkit.inventory.ItemStack;

/**
 * Item helpers.
 */
public class ItemUtils {
    /**
     * Check whether there is no item.
     *
     * @param itemStack the item.
     * @return true if it is null or air.
     */
    public static boolean isAirOrNull(ItemStack itemStack) {
        return itemStack == null || itemStack.getType() == XMaterial.AIR.parseMaterial();
    }
}
