// Stand-in for CraftBukkit v1_17_R1 (org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack): only what the v1_17 adapters call; as on the stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original) {
        return org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack.asBukkitCopy(original);
    }
}
