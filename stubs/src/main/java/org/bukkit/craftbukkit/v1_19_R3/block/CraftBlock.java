// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.CraftBlock): a position in a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;

public class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x;
    private final int y;
    private final int z;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    @Override
    public World getWorld() {
        return world;
    }

    public CraftWorld getCraftWorld() {
        return world;
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public BlockState getState() {
        Material type = getType();
        if (type == Material.SPAWNER || type == Material.MOB_SPAWNER)
            return new CraftCreatureSpawner(this, type, world.getSpawnerType(x, y, z));
        if (type.name().contains("SIGN"))
            return new CraftSign(this, type, world.getSignLines(x, y, z));
        return new CraftBlockState(this, type);
    }

    @Override
    public byte getData() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CraftBlock))
            return false;
        CraftBlock other = (CraftBlock) o;
        return other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "CraftBlock{" + world.getName() + " " + x + "," + y + "," + z + " type=" + getType() + "}";
    }
}
