/*
 * Wraps a native beacon block entity, handing it to the general tile-entity wrapper and also
 * keeping it under its beacon type in a field of its own.
 */
package com.fenvalin.v1_19_R3.tileentities;

import com.fenvalin.nms.tileentities.NMSTileEntityBeacon;

import net.minecraft.world.level.block.entity.TileEntityBeacon;

/**
 * Beacon implementation class.
 */
public class TileEntityBeaconV1_19R3 extends TileEntityV1_19R3 implements NMSTileEntityBeacon {
    private final TileEntityBeacon tileEntity;

    public TileEntityBeaconV1_19R3(TileEntityBeacon tileEntity) {
        super(tileEntity);
        this.tileEntity = tileEntity;
    }
}
