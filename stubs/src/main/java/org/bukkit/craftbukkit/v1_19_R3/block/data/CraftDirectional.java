// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.data): the facing of a dispenser, dropper or observer.
package org.bukkit.craftbukkit.v1_19_R3.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;

public class CraftDirectional extends CraftBlockData implements Directional {
    private final BlockFace facing;

    /** A copy of the stored data, or the default state (facing north) when there is none. */
    public CraftDirectional(Material material, Directional stored) {
        super(material);
        this.facing = stored == null ? BlockFace.NORTH : stored.getFacing();
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }
}
