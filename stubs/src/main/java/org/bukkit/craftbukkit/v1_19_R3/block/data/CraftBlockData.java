// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.data.CraftBlockData): the block type that a block data is of.
package org.bukkit.craftbukkit.v1_19_R3.block.data;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class CraftBlockData implements BlockData {
    private final Material material;

    public CraftBlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }
}
