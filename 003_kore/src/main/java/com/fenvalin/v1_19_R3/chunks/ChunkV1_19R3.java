/*
 * Wraps a 1.19 R3 chunk access: it removes all block entities and hands out section writers over
 * the same chunk access.
 */
package com.fenvalin.v1_19_R3.chunks;

import com.fenvalin.nms.chunks.NMSChunk;
import com.fenvalin.nms.chunks.NMSChunkSection;

import java.util.ArrayList;

import net.minecraft.world.level.chunk.IChunkAccess;

/**
 * Represents a chunk.
 */
public class ChunkV1_19R3 implements NMSChunk {
    private final IChunkAccess handle;

    public ChunkV1_19R3(IChunkAccess handle) {
        this.handle = handle;
    }

    @Override
    public Object getHandle() {
        return this.handle;
    }

    @Override
    public void clearTileEntities() {
        // The positions are copied first, so removing entries does not change the collection being
        // walked.
        new ArrayList<>(handle.getBlockEntitiesPos()).forEach(handle::removeBlockEntity);
    }

    @Override
    public NMSChunkSection getOrCreateSection(int sectionY) {
        // Builds a new wrapper on each call; nothing is cached.
        return new ChunkSectionV1_19R3(handle, sectionY);
    }
}
