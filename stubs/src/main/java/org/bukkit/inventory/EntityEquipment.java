// Stand-in for the Bukkit API (org.bukkit.inventory.EntityEquipment): only the members FactionsKore calls.
package org.bukkit.inventory;

public interface EntityEquipment {
    /** Boots, leggings, chestplate and helmet, null where nothing is worn. */
    ItemStack[] getArmorContents();
}
