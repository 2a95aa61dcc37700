package com.fenvalin.nms.item;

import com.fenvalin.nms.NMSObject;
import com.fenvalin.nms.block.NMSBlock;

/**
 * A kind of item of the server.
 */
public interface NMSItem extends NMSObject {
    /**
     * Get how fast an item breaks a block.
     *
     * @param itemStack the item stack.
     * @param block     the block.
     * @return the destroy speed, 1 if the item is no faster than a hand.
     */
    float getDestroySpeed(NMSItemStack itemStack, NMSBlock block);

    /**
     * Make a stack of this item.
     *
     * @param amount the amount.
     * @return the item stack.
     */
    NMSItemStack newStack(int amount);
}
