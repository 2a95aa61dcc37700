// Stand-in for WorldEdit (com.sk89q.worldedit.math.transform.AffineTransform): a 3x4 matrix (rotation, scale, then move).
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.Vector3;

public class AffineTransform {
    /** Row by row: m00 m01 m02 m03, m10 m11 m12 m13, m20 m21 m22 m23 (m?3 is the move). */
    private final double[] m;

    /** The transform that changes nothing. */
    public AffineTransform() {
        this(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0});
    }

    public AffineTransform(double[] coefficients) {
        if (coefficients.length != 12)
            throw new IllegalArgumentException("An affine transform has 12 coefficients");
        this.m = coefficients.clone();
    }

    /** A copy of the 12 coefficients, row by row. */
    public double[] coefficients() {
        return m.clone();
    }

    public Vector3 apply(Vector3 v) {
        return Vector3.at(m[0] * v.getX() + m[1] * v.getY() + m[2] * v.getZ() + m[3],
                m[4] * v.getX() + m[5] * v.getY() + m[6] * v.getZ() + m[7],
                m[8] * v.getX() + m[9] * v.getY() + m[10] * v.getZ() + m[11]);
    }

    /** This transform after another one: the other is applied first. */
    public AffineTransform concatenate(AffineTransform first) {
        double[] a = m, b = first.m, r = new double[12];
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 4; col++)
                r[row * 4 + col] = a[row * 4] * b[col] + a[row * 4 + 1] * b[4 + col] + a[row * 4 + 2] * b[8 + col]
                        + (col == 3 ? a[row * 4 + 3] : 0);
        return new AffineTransform(r);
    }

    /** This transform after a move by x, y and z. */
    public AffineTransform translate(double x, double y, double z) {
        return concatenate(new AffineTransform(new double[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z}));
    }
}
