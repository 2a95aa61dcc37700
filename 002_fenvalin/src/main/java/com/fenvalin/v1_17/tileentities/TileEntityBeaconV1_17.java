/*
 * Wraps a beacon block entity by passing it to the TileEntityV1_17 superclass.
 */
package com.fenvalin.v1_17.tileentities;

import com.fenvalin.nms.tileentities.NMSTileEntityBeacon;

import net.minecraft.world.level.block.entity.TileEntityBeacon;

public class TileEntityBeaconV1_17 extends TileEntityV1_17 implements NMSTileEntityBeacon {
    /**
     * Holds the same object given to super, kept here with its beacon type.
     */
    private final TileEntityBeacon tileEntity;

    public TileEntityBeaconV1_17(TileEntityBeacon tileEntity) {
        super(tileEntity);

        this.tileEntity = tileEntity;
    }
}
