package com.fenvalin.nms.tileentities;

import com.fenvalin.nms.NMSObject;

/**
 * A tile entity: the extra data of a block such as a chest or a spawner.
 */
public interface NMSTileEntity extends NMSObject {
}
