package com.fenvalin.kore.object;

import java.util.Objects;

import org.bukkit.Location;

/**
 * A chunk, by its coordinates and world name, used as a map key for things kept per chunk.
 */
public class ChunkCacheObject {
    private final int x;
    private final int z;
    private final String world;

    public ChunkCacheObject(int x, int z, String world) {
        this.x = x;
        this.z = z;
        this.world = world;
    }

    /**
     * @param location a location in the chunk
     */
    public ChunkCacheObject(Location location) {
        this(location.getBlockX() >> 4, location.getBlockZ() >> 4, location.getWorld().getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChunkCacheObject that = (ChunkCacheObject) o;
        return x == that.x && z == that.z && Objects.equals(world, that.world);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, z, world);
    }
}
