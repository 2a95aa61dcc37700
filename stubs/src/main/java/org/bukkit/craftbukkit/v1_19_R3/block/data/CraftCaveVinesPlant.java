// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.data): whether cave vines carry glow berries.
package org.bukkit.craftbukkit.v1_19_R3.block.data;

import org.bukkit.Material;
import org.bukkit.block.data.type.CaveVinesPlant;

public class CraftCaveVinesPlant extends CraftBlockData implements CaveVinesPlant {
    private boolean berries;

    /** A copy of the stored data, or the default state (no berries) when there is none. */
    public CraftCaveVinesPlant(Material material, CaveVinesPlant stored) {
        super(material);
        this.berries = stored != null && stored.isBerries();
    }

    @Override
    public boolean isBerries() {
        return berries;
    }

    @Override
    public void setBerries(boolean berries) {
        this.berries = berries;
    }
}
