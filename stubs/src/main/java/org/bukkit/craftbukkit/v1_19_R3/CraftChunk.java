// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.CraftChunk): a 16x16 column of a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3;

import java.util.Objects;

import net.minecraft.world.level.chunk.Chunk;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.IChunkAccess;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.plugin.Plugin;

public class CraftChunk implements org.bukkit.Chunk {
    private final CraftWorld world;
    private final int x;
    private final int z;

    public CraftChunk(CraftWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** The server's chunk of this chunk; every chunk of a stand-in world is fully generated. */
    public IChunkAccess getHandle(ChunkStatus status) {
        // A new Chunk on each call, whereas CraftBukkit returns the world's own chunk.
        return new Chunk(world, x, z);
    }

    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        return world.addChunkTicket(x, z, plugin);
    }

    @Override
    public boolean removePluginChunkTicket(Plugin plugin) {
        return world.removeChunkTicket(x, z, plugin);
    }

    @Override
    public boolean isLoaded() {
        // Always true: unlike CraftBukkit, which asks the world, and load and unload here do
        // nothing.
        return true;
    }

    @Override
    public boolean load() {
        return true;
    }

    @Override
    public boolean unload(boolean save) {
        return true;
    }

    @Override
    public boolean unload() {
        return unload(true);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Block getBlock(int x, int y, int z) {
        return world.getBlockAt((this.x << 4) | (x & 15), y, (this.z << 4) | (z & 15));
    }

    @Override
    public BlockState[] getTileEntities() {
        return world.getTileEntities(x, z).toArray(new BlockState[0]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftChunk && ((CraftChunk) o).world == world && ((CraftChunk) o).x == x && ((CraftChunk) o).z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, z);
    }

    @Override
    public String toString() {
        return "CraftChunk{x=" + x + ",z=" + z + "}";
    }

    @Override
    public org.bukkit.entity.Entity[] getEntities() {
        return world.getEntities().stream().filter(entity -> entity.getLocation().getBlockX() >> 4 == x
                && entity.getLocation().getBlockZ() >> 4 == z).toArray(org.bukkit.entity.Entity[]::new);
    }
}
