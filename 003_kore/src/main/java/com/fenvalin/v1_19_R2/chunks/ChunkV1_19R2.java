/*
 * Wraps a 1.19 R2 chunk: it removes all block entities and hands out section writers over the same
 * chunk.
 */
package com.fenvalin.v1_19_R2.chunks;

import com.fenvalin.nms.chunks.NMSChunk;
import com.fenvalin.nms.chunks.NMSChunkSection;

import java.util.ArrayList;

import net.minecraft.world.level.chunk.Chunk;

/**
 * Represents a chunk.
 */
public class ChunkV1_19R2 implements NMSChunk {
    private final Chunk handle;

    public ChunkV1_19R2(Chunk handle) {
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
        return new ChunkSectionV1_19R2(handle, sectionY);
    }
}
