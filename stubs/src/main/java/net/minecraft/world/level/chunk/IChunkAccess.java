// Stand-in for Minecraft's chunk access (net.minecraft.world.level.chunk.IChunkAccess): a chunk of a stand-in world.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;

public class IChunkAccess {
    private final CraftWorld world;
    private final int chunkX, chunkZ;

    public IChunkAccess(CraftWorld world, int chunkX, int chunkZ) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /**
     * Sets a block of the chunk (x and z are taken within the chunk) and returns the state it had.
     */
    public IBlockData a(BlockPosition position, IBlockData state, boolean moved) {
        // The moved flag is ignored, and the old state is returned even when nothing changes,
        // where Minecraft returns null.
        int x = (chunkX << 4) | (position.u() & 15);
        int z = (chunkZ << 4) | (position.w() & 15);
        IBlockData old = CraftMagicNumbers.getBlock(world.getType(x, position.v(), z)).o();
        world.setType(x, position.v(), z, CraftMagicNumbers.getMaterial(state.b()));
        return old;
    }

    /** The positions of the blocks of the chunk that have a tile entity. */
    public Set<BlockPosition> getBlockEntitiesPos() {
        Set<BlockPosition> positions = new LinkedHashSet<>();
        for (BlockState state : world.getChunkAt(chunkX, chunkZ).getTileEntities())
            positions.add(new BlockPosition(state.getLocation().getBlockX(), state.getLocation().getBlockY(), state.getLocation().getBlockZ()));
        return positions;
    }

    /** Removes the tile entity of a block: the block keeps its type and gets fresh data. */
    public void removeBlockEntity(BlockPosition position) {
        Material type = world.getType(position.u(), position.v(), position.w());
        world.setType(position.u(), position.v(), position.w(), Material.AIR);
        world.setType(position.u(), position.v(), position.w(), type);
    }
}
