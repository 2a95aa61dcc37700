// Stand-in for CraftBukkit v1_19_R2 (org.bukkit.craftbukkit.v1_19_R2.util.CraftMagicNumbers): only what the v1_19 adapters call; as on the stand-in server.
package org.bukkit.craftbukkit.v1_19_R2.util;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.bukkit.Material;

public final class CraftMagicNumbers {
    private CraftMagicNumbers() {
    }

    public static Item getItem(Material material) {
        return org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers.getItem(material);
    }

    public static Block getBlock(Material material) {
        return org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers.getBlock(material);
    }
}
