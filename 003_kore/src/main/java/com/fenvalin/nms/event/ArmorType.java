package com.fenvalin.nms.event;

import org.bukkit.inventory.ItemStack;

/**
 * The armor slot a piece of armor goes in.
 */
public enum ArmorType {
    HELMET, CHESTPLATE, LEGGINGS, BOOTS;

    /**
     * Find the armor slot an item goes in.
     *
     * @param itemStack the item.
     * @return the slot, or null if the item is not armor.
     */
    public static ArmorType matchType(ItemStack itemStack) {
        if (itemStack == null)
            return null;

        String type = itemStack.getType().name();
        if (type.endsWith("_HELMET") || type.endsWith("_SKULL") || type.endsWith("_HEAD"))
            return HELMET;
        if (type.endsWith("_CHESTPLATE") || type.equals("ELYTRA"))
            return CHESTPLATE;
        if (type.endsWith("_LEGGINGS"))
            return LEGGINGS;
        if (type.endsWith("_BOOTS"))
            return BOOTS;
        return null;
    }
}
