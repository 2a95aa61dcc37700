/*
 * Writes blocks into a chunk section by turning section-local coordinates into chunk positions and
 * setting the block state on the wrapped chunk; Material and NMSBlockData inputs both end in the
 * same private setter.
 */
package com.fenvalin.v1_19_R2.chunks;

import com.fenvalin.nms.block.NMSBlockData;
import com.fenvalin.nms.chunks.NMSChunkSection;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.chunk.Chunk;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftMagicNumbers;

/**
 * A section (16 blocks high) of a chunk; y is within the section.
 */
public class ChunkSectionV1_19R2 implements NMSChunkSection {
    private final Chunk chunk;
    private final int sectionY;

    public ChunkSectionV1_19R2(Chunk chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    @Override
    public Object getHandle() {
        return chunk;
    }

    @Override
    public void setType(int x, int y, int z, Material type) {
        setType(x, y, z, CraftMagicNumbers.getBlock(type).o());
    }

    @Override
    public void setType(int x, int y, int z, NMSBlockData data) {
        setType(x, y, z, (IBlockData) data.getHandle());
    }

    private void setType(int x, int y, int z, IBlockData state) {
        // Only y is offset: section 2 with y 5 becomes block y 37, while x and z pass through
        // unchanged.
        chunk.a(new BlockPosition(x, (sectionY * 16) + y, z), state, false);
    }

    @Override
    public boolean isEmpty() {
        // Reports every section as non-empty, whatever blocks it holds.
        return false;
    }
}
