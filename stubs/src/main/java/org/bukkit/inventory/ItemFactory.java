// Stand-in for the Bukkit API (org.bukkit.inventory.ItemFactory): only the members FactionsKore calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    ItemMeta getItemMeta(Material material);

    /** Gives meta of the kind that fits the material, keeping what the given meta holds. */
    ItemMeta asMetaFor(ItemMeta meta, Material material);
}
