// Stand-in for Minecraft's block state (net.minecraft.world.level.block.state.IBlockData): only the members the version adapters call.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class IBlockData {
    private final Block block;

    public IBlockData(Block block) {
        this.block = block;
    }

    /** The block of this state. */
    public Block b() {
        return block;
    }

    /** 1.17's name of {@link #b()}. */
    public Block getBlock() {
        return block;
    }
}
