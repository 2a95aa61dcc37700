// Stand-in for Minecraft's bounding box (net.minecraft.world.phys.AxisAlignedBB): only the members the version adapters call.
package net.minecraft.world.phys;

public class AxisAlignedBB {
    /** The lowest x, y, z and the highest x, y, z. */
    public final double a, b, c, d, e, f;

    public AxisAlignedBB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.a = minX;
        this.b = minY;
        this.c = minZ;
        this.d = maxX;
        this.e = maxY;
        this.f = maxZ;
    }
}
