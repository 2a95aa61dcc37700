// Stand-in for Minecraft's chunk source (net.minecraft.server.level.ChunkProviderServer): the chunks of a stand-in world.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.Chunk;

public class ChunkProviderServer {
    private final WorldServer level;

    public ChunkProviderServer(WorldServer level) {
        this.level = level;
    }

    /** The chunk at chunk coordinates; every chunk of a stand-in world is loaded. */
    public Chunk a(int x, int z) {
        return new Chunk(level.getWorld(), x, z);
    }
}
