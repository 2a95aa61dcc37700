// Stand-in for Minecraft's chunk status (net.minecraft.world.level.chunk.ChunkStatus): only the members the version adapters call.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /** A chunk that is fully generated. */
    public static final ChunkStatus o = new ChunkStatus();
}
