package com.fenvalin.nms.chunks;

import com.fenvalin.nms.NMSObject;

/**
 * A chunk of the server.
 */
public interface NMSChunk extends NMSObject {
    /**
     * Remove the tile entities of the chunk.
     */
    void clearTileEntities();

    /**
     * Get a section (16 blocks high) of the chunk, creating it if needed.
     *
     * @param sectionY the section's y (block y >> 4).
     * @return the section.
     */
    NMSChunkSection getOrCreateSection(int sectionY);
}
