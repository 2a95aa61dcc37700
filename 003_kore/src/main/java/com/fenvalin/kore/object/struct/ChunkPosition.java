package com.fenvalin.kore.object.struct;

/**
 * The x and z coordinates of a chunk, usable as a map key.
 */
public class ChunkPosition {
    private final int x;
    private final int z;

    public ChunkPosition(int x, int z) {
        this.x = x;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChunkPosition)) return false;
        ChunkPosition that = (ChunkPosition) o;
        return x == that.x && z == that.z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }
}
