// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.data): the level of water or lava (0 a source, 8 falling).
package org.bukkit.craftbukkit.v1_19_R3.block.data;

import org.bukkit.Material;
import org.bukkit.block.data.Levelled;

public class CraftLevelled extends CraftBlockData implements Levelled {
    private int level;

    /** A copy of the stored data, or the default state (a source, level 0) when there is none. */
    public CraftLevelled(Material material, Levelled stored) {
        super(material);
        this.level = stored == null ? 0 : stored.getLevel();
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        // No range check here, unlike CraftBukkit, which rejects a level the block does not allow.
        this.level = level;
    }
}
