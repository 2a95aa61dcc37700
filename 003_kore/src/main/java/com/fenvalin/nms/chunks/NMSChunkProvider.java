package com.fenvalin.nms.chunks;

import com.fenvalin.nms.NMSObject;

import org.bukkit.Chunk;

/**
 * The chunk provider of a world.
 */
public interface NMSChunkProvider extends NMSObject {
    boolean isForceChunkLoad();

    void setForceChunkLoad(boolean value);

    /**
     * Get a chunk, loading or generating it if needed.
     *
     * @param x the chunk's x.
     * @param z the chunk's z.
     * @return the chunk.
     */
    NMSChunk getOrCreateChunk(int x, int z);

    void saveChunk(NMSChunk chunk);

    /**
     * Wrap a Bukkit chunk.
     *
     * @param chunk the chunk.
     * @return the chunk of the server.
     */
    NMSChunk wrap(Chunk chunk);
}
