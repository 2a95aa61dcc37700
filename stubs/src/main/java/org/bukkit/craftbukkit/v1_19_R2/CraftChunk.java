// Stand-in for CraftBukkit 1.19 R2 (org.bukkit.craftbukkit.v1_19_R2.CraftChunk): only what the 1.19 R2 adapters call.
package org.bukkit.craftbukkit.v1_19_R2;

import net.minecraft.world.level.chunk.Chunk;

/**
 * The stand-in server runs 1.19 R3: no chunk of this kind is ever made.
 */
public abstract class CraftChunk implements org.bukkit.Chunk {
    public abstract Chunk getHandle();
}
