/*
 * Declares setting a block by Material or by block data at section coordinates, plus an emptiness
 * check.
 */
package com.fenvalin.nms.chunks;

import com.fenvalin.nms.NMSObject;
import com.fenvalin.nms.block.NMSBlockData;

import org.bukkit.Material;

public interface NMSChunkSection extends NMSObject {
    void setType(int x, int y, int z, Material type);

    void setType(int x, int y, int z, NMSBlockData data);

    boolean isEmpty();
}
