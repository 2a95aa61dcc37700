package com.fenvalin.nms.block;

import com.fenvalin.nms.NMSObject;
import com.fenvalin.nms.item.NMSItemStack;

/**
 * The data of a block, as the server stores it in a chunk.
 */
public interface NMSBlockData extends NMSObject {
    /**
     * Get the item of the block.
     *
     * @return the item stack, or null if the block has no item.
     */
    NMSItemStack getItem();
}
