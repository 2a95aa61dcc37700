// Stand-in for Minecraft's vector (net.minecraft.world.phys.Vec3D): only the members the version adapters call.
package net.minecraft.world.phys;

public class Vec3D {
    /** x, y and z. */
    public final double c, d, e;

    public Vec3D(double x, double y, double z) {
        this.c = x;
        this.d = y;
        this.e = z;
    }

    /** This vector plus another. */
    public Vec3D b(double x, double y, double z) {
        return new Vec3D(c + x, d + y, e + z);
    }
}
