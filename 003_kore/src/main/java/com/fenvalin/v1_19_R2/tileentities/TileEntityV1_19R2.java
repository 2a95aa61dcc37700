/*
 * Wraps a 1.19 R2 server tile entity so version-neutral code can hold it as an NMSTileEntity and
 * get the raw object back through getHandle.
 */
package com.fenvalin.v1_19_R2.tileentities;

import com.fenvalin.nms.tileentities.NMSTileEntity;

import net.minecraft.world.level.block.entity.TileEntity;

/**
 * Represents a tile entity.
 */
public class TileEntityV1_19R2 implements NMSTileEntity {
    private final TileEntity tileEntity;

    public TileEntityV1_19R2(TileEntity tileEntity) {
        this.tileEntity = tileEntity;
    }

    @Override
    public Object getHandle() {
        return this.tileEntity;
    }
}
