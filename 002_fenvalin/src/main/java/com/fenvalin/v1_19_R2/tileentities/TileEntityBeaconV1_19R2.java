/*
 * Wraps a server beacon block entity, passing it to the TileEntityV1_19R2 parent and keeping its
 * own typed reference.
 */
package com.fenvalin.v1_19_R2.tileentities;

import com.fenvalin.nms.tileentities.NMSTileEntityBeacon;

import net.minecraft.world.level.block.entity.TileEntityBeacon;

public class TileEntityBeaconV1_19R2 extends TileEntityV1_19R2 implements NMSTileEntityBeacon {
    private final TileEntityBeacon tileEntity;

    public TileEntityBeaconV1_19R2(TileEntityBeacon tileEntity) {
        super(tileEntity);
        this.tileEntity = tileEntity;
    }
}
