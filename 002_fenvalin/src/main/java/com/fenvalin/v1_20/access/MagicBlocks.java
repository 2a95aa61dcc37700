/*
 * Reads and sets whether a cave vine block bears glow berries, covering both the vine tip and the
 * vine body materials; any other block reads as false and is left unchanged on set.
 */
package com.fenvalin.v1_20.access;

import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.access.NMSFlattenedBlocks;

import org.bukkit.block.Block;
import org.bukkit.block.data.type.CaveVinesPlant;

/**
 * Access to magic blocks.
 */
public class MagicBlocks implements NMSFlattenedBlocks {
    @Override
    public boolean hasGlowBerries(Block block) {
        XMaterial material = XMaterial.matchXMaterial(block.getType());

        if (material != XMaterial.CAVE_VINES && material != XMaterial.CAVE_VINES_PLANT)
            return false;

        // The block data of both materials implements CaveVinesPlant, so the cast holds once the
        // material check has passed.
        CaveVinesPlant plant = (CaveVinesPlant) block.getBlockData();
        return plant.isBerries();
    }

    @Override
    public void setGlowBerries(Block block, boolean glowBerries) {
        XMaterial material = XMaterial.matchXMaterial(block.getType());

        if (material != XMaterial.CAVE_VINES && material != XMaterial.CAVE_VINES_PLANT)
            return;

        CaveVinesPlant plant = (CaveVinesPlant) block.getBlockData();
        plant.setBerries(glowBerries);
        // getBlockData returns a copy, so it has to be written back.
        block.setBlockData(plant);
    }
}
