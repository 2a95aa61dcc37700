// Stand-in for Minecraft's block kind (net.minecraft.world.level.block.Block): only the members the version adapters call.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.IBlockData;

public class Block {
    /** The tool kind that breaks this block fast ("pickaxe", "axe", "shovel"), or null. */
    private final String mineableWith;
    private final IBlockData defaultState = new IBlockData(this);

    public Block(String mineableWith) {
        this.mineableWith = mineableWith;
    }

    /** The default state of the block. */
    public IBlockData o() {
        return defaultState;
    }

    public String getMineableWith() {
        return mineableWith;
    }
}
