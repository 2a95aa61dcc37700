// Stand-in for WorldEdit (com.sk89q.worldedit.regions.Region): the box a clipboard takes up.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

/**
 * This stub makes Region a class, while in WorldEdit it is an interface.
 */
public class Region {
    private final BlockVector3 minimum;
    private final BlockVector3 maximum;

    public Region(BlockVector3 minimum, BlockVector3 maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public BlockVector3 getMinimumPoint() {
        return minimum;
    }

    public BlockVector3 getMaximumPoint() {
        return maximum;
    }
}
