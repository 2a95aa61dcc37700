/*
 * Pairs a world with a block position and the 16-block chunk that contains it, keeping both the
 * chunk x/z and the real x/z. Equality and hashing use only the world and the chunk coordinates,
 * so different block positions in the same chunk compare equal.
 */
package com.fenvalin.kore.object;

import java.util.Objects;

import org.bukkit.World;

public class WorldLongPair {
    private final World world;
    private final int x;
    private final int z;
    private final int realX;
    private final int realZ;

    public WorldLongPair(World world, int x, int z, int realX, int realZ) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.realX = realX;
        this.realZ = realZ;
    }

    public WorldLongPair(World world, int realX, int realZ) {
        // Shifting right by 4 rounds down when dividing by 16, even for negative values: realX 17
        // and 30 both give chunk 1, while -20 gives -2.
        this(world, realX >> 4, realZ >> 4, realX, realZ);
    }

    public World getWorld() {
        return world;
    }

    public int getRealX() {
        return realX;
    }

    public int getRealZ() {
        return realZ;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorldLongPair that = (WorldLongPair) o;
        // realX and realZ are left out of the comparison, so this equality means "same world and
        // same chunk".
        return x == that.x && z == that.z && Objects.equals(world, that.world);
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, z);
    }
}
