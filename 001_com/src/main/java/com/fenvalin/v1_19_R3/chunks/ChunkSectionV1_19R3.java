/*
 * Wraps a chunk access object so that block writes given with a y relative to one 16-block section
 * land at absolute heights. Both setType overloads add yShift times 16 to y and then write the
 * resolved block state through the wrapped object's a(...) call with a final false argument. A
 * null wrapped object turns every write into a no-op.
 */
package com.fenvalin.v1_19_R3.chunks;

import com.fenvalin.nms.block.NMSBlockData;
import com.fenvalin.nms.chunks.NMSChunkSection;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.chunk.IChunkAccess;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;

/**
 * A basic chunk section implementation
 */
public class ChunkSectionV1_19R3 implements NMSChunkSection {
    /** The chunk section */
    private final IChunkAccess section;
    /** The section index, shifted by 16 blocks per step on the y axis */
    private final int yShift;

    public ChunkSectionV1_19R3(IChunkAccess section, int yShift) {
        this.section = section;
        this.yShift = yShift;
    }

    @Override
    public Object getHandle() {
        return section;
    }

    @Override
    public void setType(int x, int y, int z, Material material) {
        // Section-local y becomes absolute, e.g. yShift 2 and y 5 give y 37; x and z pass through
        // unchanged.
        y += (this.yShift * 16);

        if (this.section == null) return;
        this.section.a(new BlockPosition(x, y, z), CraftMagicNumbers.getBlock(material).o(), false);
    }

    @Override
    public void setType(int x, int y, int z, NMSBlockData blockData) {
        y += (this.yShift * 16);

        // The handle is cast to IBlockData, so blockData must wrap that type or the cast throws.
        if (this.section == null) return;
        this.section.a(new BlockPosition(x, y, z), (IBlockData) blockData.getHandle(), false);
    }

    @Override
    public boolean isEmpty() {
        // Returns false unconditionally, without looking at the wrapped contents.
        return false;
    }
}
