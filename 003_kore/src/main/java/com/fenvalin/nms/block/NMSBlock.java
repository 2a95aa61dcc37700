package com.fenvalin.nms.block;

import com.fenvalin.nms.NMSObject;

/**
 * A kind of block of the server.
 */
public interface NMSBlock extends NMSObject {
    /**
     * Get the default data of the block.
     *
     * @return the block data.
     */
    NMSBlockData getBlockData();
}
