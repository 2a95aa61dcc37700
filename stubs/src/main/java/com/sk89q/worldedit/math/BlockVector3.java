// Stand-in for WorldEdit (com.sk89q.worldedit.math.BlockVector3): only the members FactionsKore calls.
package com.sk89q.worldedit.math;

/**
 * Unlike WorldEdit's BlockVector3, this stub has no equals or hashCode, so equal positions are
 * distinct map keys.
 */
public final class BlockVector3 {
    private final int x, y, z;

    private BlockVector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockVector3 add(BlockVector3 other) {
        return at(x + other.x, y + other.y, z + other.z);
    }

    public BlockVector3 subtract(BlockVector3 other) {
        return at(x - other.x, y - other.y, z - other.z);
    }

    public Vector3 toVector3() {
        return Vector3.at(x, y, z);
    }

    /**
     * Static here, while WorldEdit's are instance methods.
     */
    public static BlockVector3 getMinimum(BlockVector3 a, BlockVector3 b) {
        return at(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
    }

    public static BlockVector3 getMaximum(BlockVector3 a, BlockVector3 b) {
        return at(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }
}
