// Stand-in for CraftBukkit 1.20 R3 (org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers): only what the 1.20 R3 adapters call; as on the stand-in server.
package org.bukkit.craftbukkit.v1_20_R3.util;

import net.minecraft.world.level.block.state.IBlockData;

import org.bukkit.Material;

public final class CraftMagicNumbers {
    private CraftMagicNumbers() {
    }

    public static IBlockData getBlock(Material material, byte data) {
        return org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers.getBlock(material, data);
    }
}
