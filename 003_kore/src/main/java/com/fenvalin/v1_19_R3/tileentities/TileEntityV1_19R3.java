package com.fenvalin.v1_19_R3.tileentities;

import com.fenvalin.nms.tileentities.NMSTileEntity;

import net.minecraft.world.level.block.entity.TileEntity;

import org.bukkit.block.Block;

/**
 * Represents a tile entity.
 */
public class TileEntityV1_19R3 implements NMSTileEntity {
    private final TileEntity tileEntity;

    public TileEntityV1_19R3(TileEntity tileEntity) {
        this.tileEntity = tileEntity;
    }

    @Override
    public Object getHandle() {
        return this.tileEntity;
    }

    /**
     * Get the block of the tile entity.
     *
     * @return the block.
     */
    protected Block getBlock() {
        return tileEntity.getBukkitBlock();
    }
}
