// Stand-in for the Bukkit API (org.bukkit.inventory.EntityEquipment): only the members FactionsKore calls.
package org.bukkit.inventory;

public interface EntityEquipment {
    /** Boots, leggings, chestplate and helmet, null where nothing is worn. */
    ItemStack[] getArmorContents();

    void setHelmet(ItemStack item);

    void setChestplate(ItemStack item);

    void setLeggings(ItemStack item);

    void setBoots(ItemStack item);

    void setItemInHand(ItemStack item);
}
