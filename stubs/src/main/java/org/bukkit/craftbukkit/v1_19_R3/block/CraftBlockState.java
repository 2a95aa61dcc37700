// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.CraftBlockState): a snapshot of a block.
package org.bukkit.craftbukkit.v1_19_R3.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class CraftBlockState implements BlockState, Cloneable {
    private final CraftBlock block;
    private Material type;

    public CraftBlockState(CraftBlock block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(Material type) {
        this.type = type;
    }

    @Override
    public World getWorld() {
        return block == null ? null : block.getWorld();
    }

    @Override
    public Location getLocation() {
        return block == null ? null : block.getLocation();
    }

    @Override
    public boolean update() {
        return update(false);
    }

    /** Writes the snapshot back; without force only while the block still has the snapshot's type. */
    @Override
    public boolean update(boolean force) {
        if (block == null)
            return true;
        if (!force && block.getType() != type)
            return false;
        block.setType(type);
        return true;
    }

    /** A copy of this snapshot that no block backs (as an item's block state). */
    public CraftBlockState copyUnplaced() {
        return new CraftBlockState(null, type);
    }
}
