package com.fenvalin.nms.tileentities;

/**
 * A beacon.
 */
public interface NMSTileEntityBeacon extends NMSTileEntity {
}
