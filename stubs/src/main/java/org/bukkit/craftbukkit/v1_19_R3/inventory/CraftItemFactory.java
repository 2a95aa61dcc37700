// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemFactory): meta of the kind each material takes.
package org.bukkit.craftbukkit.v1_19_R3.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        return material == null || material == Material.AIR ? null : asMetaFor(new CraftMetaItem(), material);
    }

    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        if (meta == null || material == Material.AIR)
            return null;
        CraftMetaItem base = (CraftMetaItem) meta;
        switch (material) {
            case POTION:
            case SPLASH_POTION:
                return base instanceof CraftMetaPotion ? base : new CraftMetaPotion(base);
            case LEATHER_HELMET:
            case LEATHER_CHESTPLATE:
            case LEATHER_LEGGINGS:
            case LEATHER_BOOTS:
                return base instanceof CraftMetaLeatherArmor ? base : new CraftMetaLeatherArmor(base);
            case PLAYER_HEAD:
                return base instanceof CraftMetaSkull ? base : new CraftMetaSkull(base);
            case SPAWNER:
                return base instanceof CraftMetaBlockState ? base : new CraftMetaBlockState(base, material);
            default:
                // Every other material, fireworks and books among them, gets plain CraftMetaItem
                // here, unlike CraftBukkit, which has its own meta kind for these.
                return base.getClass() == CraftMetaItem.class ? base : new CraftMetaItem(base);
        }
    }
}
