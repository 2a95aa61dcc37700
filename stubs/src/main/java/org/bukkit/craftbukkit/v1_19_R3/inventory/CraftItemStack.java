// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack): copies between Bukkit's and the server's item stacks.
package org.bukkit.craftbukkit.v1_19_R3.inventory;

import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;
import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original) {
        return new ItemStack(CraftMagicNumbers.getMaterial(original.getItem()), original.getCount());
    }
}
