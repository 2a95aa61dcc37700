// Stand-in for WorldEdit (com.sk89q.worldedit.extent.clipboard.Clipboard): the blocks of a schematic.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

import java.util.Map;

import org.bukkit.Material;

public class Clipboard {
    private final Map<BlockVector3, Material> blocks;
    private final BlockVector3 origin;
    private final Region region;

    /** The blocks by position (at least one), and the point that goes where the clipboard is pasted. */
    public Clipboard(Map<BlockVector3, Material> blocks, BlockVector3 origin) {
        this.blocks = blocks;
        this.origin = origin;
        BlockVector3 min = null, max = null;
        for (BlockVector3 position : blocks.keySet()) {
            min = min == null ? position : BlockVector3.getMinimum(min, position);
            max = max == null ? position : BlockVector3.getMaximum(max, position);
        }
        this.region = new Region(min, max);
    }

    public Map<BlockVector3, Material> getBlocks() {
        return blocks;
    }

    public BlockVector3 getOrigin() {
        return origin;
    }

    public Region getRegion() {
        return region;
    }

    /** The size of the region on each axis. */
    public BlockVector3 getDimensions() {
        return region.getMaximumPoint().subtract(region.getMinimumPoint()).add(BlockVector3.at(1, 1, 1));
    }
}
