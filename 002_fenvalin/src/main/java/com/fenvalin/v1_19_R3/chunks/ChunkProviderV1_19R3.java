/*
 * Wraps the server's native chunk provider and hands out chunk wrappers, either by chunk
 * coordinates or from an existing Bukkit chunk. Force-loading always reads true, while the
 * force-load setter and saveChunk have empty bodies.
 */
package com.fenvalin.v1_19_R3.chunks;

import com.fenvalin.nms.chunks.NMSChunk;
import com.fenvalin.nms.chunks.NMSChunkProvider;

import lombok.RequiredArgsConstructor;

import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.bukkit.Chunk;
import org.bukkit.craftbukkit.v1_19_R3.CraftChunk;

/**
 * Implements a chunk provider.
 */
@RequiredArgsConstructor
public class ChunkProviderV1_19R3 implements NMSChunkProvider {
    private final ChunkProviderServer handle;

    @Override
    public Object getHandle() {
        return this.handle;
    }

    @Override
    public boolean isForceChunkLoad() {
        return true;
    }

    @Override
    public void setForceChunkLoad(boolean value) {

    }

    @Override
    public NMSChunk getOrCreateChunk(int x, int z) {
        return new ChunkV1_19R3(handle.a(x, z));
    }

    @Override
    public void saveChunk(NMSChunk chunk) {

    }

    @Override
    public NMSChunk wrap(Chunk chunk) {
        // The cast means any Chunk that is not a CraftChunk throws ClassCastException; the handle
        // is requested at ChunkStatus.o.
        return new ChunkV1_19R3(((CraftChunk) chunk).getHandle(ChunkStatus.o));
    }
}
