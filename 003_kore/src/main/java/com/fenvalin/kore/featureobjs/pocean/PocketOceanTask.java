package com.fenvalin.kore.featureobjs.pocean;

import com.fenvalin.kore.feature.PocketOceanFeature;
import com.fenvalin.kore.object.struct.ChunkPosition;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Floods one chunk of a placed pocket ocean: air and the configured replaceable blocks become water.
 */
public class PocketOceanTask {
    private final PocketOceanFeature feature;

    public PocketOceanTask(PocketOceanFeature feature, ChunkPosition chunkPosition) {
        this.feature = feature;
    }

    /**
     * Turns the block into water if it may be replaced.
     */
    public void set(Block block) {
        Material type = block.getType();
        if (type != Material.AIR && !feature.getReplaceableMaterials().contains(type))
            return;

        boolean physics = feature.isFirePhysicsIfSolidSupportingBlock() && block.getRelative(BlockFace.DOWN).getType().isSolid();
        block.setType(Material.WATER, physics);
    }
}
