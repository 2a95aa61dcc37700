// Stand-in for Minecraft's loaded chunk (net.minecraft.world.level.chunk.Chunk): a chunk of a stand-in world.
package net.minecraft.world.level.chunk;

import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;

public class Chunk extends IChunkAccess {
    public Chunk(CraftWorld world, int chunkX, int chunkZ) {
        super(world, chunkX, chunkZ);
    }
}
