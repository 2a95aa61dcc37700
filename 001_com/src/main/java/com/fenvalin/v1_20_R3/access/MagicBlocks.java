/*
 * Reads and sets the glow berry flag of cave vine blocks through Bukkit block data. Both methods
 * first match the block's material and give up on any block that is not a cave vine or cave vine
 * plant, so the cast below it is never reached for other blocks.
 */
package com.fenvalin.v1_20_R3.access;

import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.access.NMSFlattenedBlocksAPI;

import org.bukkit.block.Block;
import org.bukkit.block.data.type.CaveVinesPlant;

public class MagicBlocks implements NMSFlattenedBlocksAPI {
    @Override
    public boolean hasGlowBerries(Block block) {
        XMaterial material = XMaterial.matchXMaterial(block.getType());
        if (material != XMaterial.CAVE_VINES && material != XMaterial.CAVE_VINES_PLANT) return false;
        // Both cave vine materials have block data of the CaveVinesPlant type, which carries the
        // berry flag.
        CaveVinesPlant plant = (CaveVinesPlant) block.getBlockData();
        return plant.isBerries();
    }

    @Override
    public void setGlowBerries(Block block, boolean berries) {
        XMaterial material = XMaterial.matchXMaterial(block.getType());
        if (material != XMaterial.CAVE_VINES && material != XMaterial.CAVE_VINES_PLANT) return;
        CaveVinesPlant plant = (CaveVinesPlant) block.getBlockData();
        plant.setBerries(berries);
        // Writes the edited data back to the block so the berry change takes effect.
        block.setBlockData(plant);
    }
}
