/*
 * Adapts a server chunk provider to the version-neutral chunk provider interface and wraps every
 * chunk it hands out in ChunkV1_19R2. Force-loading is always reported as on, and no setter call
 * changes that, since no state is kept.
 */
package com.fenvalin.v1_19_R2.chunks;

import com.fenvalin.nms.chunks.NMSChunk;
import com.fenvalin.nms.chunks.NMSChunkProvider;

import net.minecraft.server.level.ChunkProviderServer;

import org.bukkit.Chunk;
import org.bukkit.craftbukkit.v1_19_R2.CraftChunk;

public class ChunkProviderV1_19R2 implements NMSChunkProvider {
    private final ChunkProviderServer handle;

    public ChunkProviderV1_19R2(ChunkProviderServer server) {
        this.handle = server;
    }

    @Override
    public Object getHandle() {
        return handle;
    }

    @Override
    public boolean isForceChunkLoad() {
        return true;
    }

    @Override
    public void setForceChunkLoad(boolean value) {
        // no-op
    }

    @Override
    public NMSChunk getOrCreateChunk(int x, int z) {
        // Every call builds a new wrapper around what handle.a returns, so two calls for one
        // coordinate give two distinct wrapper objects.
        return new ChunkV1_19R2(handle.a(x, z));
    }

    @Override
    public void saveChunk(NMSChunk chunk) {
        // no-op
    }

    @Override
    public NMSChunk wrap(Chunk chunk) {
        // Any Chunk that is not a CraftChunk throws ClassCastException here.
        return new ChunkV1_19R2(((CraftChunk) chunk).getHandle());
    }
}
