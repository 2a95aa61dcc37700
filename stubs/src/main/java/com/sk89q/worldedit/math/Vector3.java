// Stand-in for WorldEdit (com.sk89q.worldedit.math.Vector3): only the members FactionsKore calls.
package com.sk89q.worldedit.math;

public final class Vector3 {
    private final double x, y, z;

    private Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3 at(double x, double y, double z) {
        return new Vector3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** The nearest block position. */
    public BlockVector3 toBlockPoint() {
        // Rounds, where WorldEdit floors: 1.6 gives 2 here, 1 there.
        return BlockVector3.at((int) Math.round(x), (int) Math.round(y), (int) Math.round(z));
    }
}
