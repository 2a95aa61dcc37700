/*
 * Supplies setLevel through the Bukkit BlockData API for NMSFlattenedBlocks implementations.
 */
package com.fenvalin.nms.access;

import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;

public interface NMSFlattenedBlocksAPI extends NMSFlattenedBlocks {
    @Override
    default void setLevel(Block block, int level, boolean applyPhysics) {
        // The cast throws ClassCastException when the block's data is not Levelled.
        Levelled blockData = (Levelled) block.getBlockData();
        blockData.setLevel(level);
        block.setBlockData(blockData, applyPhysics);
    }
}
