/*
 * Wraps a 1.19 R3 server block kind; getBlockData wraps whatever block.o() returns in a fresh
 * BlockDataV1_19R3 on each call.
 */
package com.fenvalin.v1_19_R3.block;

import com.fenvalin.nms.block.NMSBlock;
import com.fenvalin.nms.block.NMSBlockData;

import net.minecraft.world.level.block.Block;

/**
 * Represents a kind of block.
 */
public class BlockV1_19R3 implements NMSBlock {
    private final Block block;

    public BlockV1_19R3(Block block) {
        this.block = block;
    }

    @Override
    public Object getHandle() {
        return this.block;
    }

    @Override
    public NMSBlockData getBlockData() {
        return new BlockDataV1_19R3(block.o());
    }
}
