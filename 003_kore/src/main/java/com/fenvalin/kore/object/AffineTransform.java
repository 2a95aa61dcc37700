package com.fenvalin.kore.object;

import com.fenvalin.kore.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.util.Vector;

/**
 * A 3D affine transform (rotation and scale around the origin, then a move), as 12 coefficients row by row.
 * Transforms are never changed: every method returns a new one.
 */
public class AffineTransform {
    private final double[] m;

    /**
     * The transform that changes nothing.
     */
    public AffineTransform() {
        this(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0});
    }

    private AffineTransform(double[] coefficients) {
        this.m = coefficients;
    }

    /**
     * @return the product of the two matrices: b is applied first, then a
     */
    private static AffineTransform multiply(double[] a, double[] b) {
        double[] r = new double[12];
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 4; col++)
                r[row * 4 + col] = a[row * 4] * b[col] + a[row * 4 + 1] * b[4 + col] + a[row * 4 + 2] * b[8 + col]
                        + (col == 3 ? a[row * 4 + 3] : 0);
        return new AffineTransform(r);
    }

    /**
     * @param theta degrees; a negative angle turns clockwise seen from above (north to east)
     * @return a rotation around the Y axis applied before this transform
     */
    public AffineTransform rotateY(double theta) {
        double cos = Math.cos(Math.toRadians(theta)), sin = Math.sin(Math.toRadians(theta));
        return multiply(m, new double[] {cos, 0, sin, 0, 0, 1, 0, 0, -sin, 0, cos, 0});
    }

    /**
     * @return a rotation around the X axis, in degrees, applied before this transform
     */
    public AffineTransform rotateX(double theta) {
        double cos = Math.cos(Math.toRadians(theta)), sin = Math.sin(Math.toRadians(theta));
        return multiply(m, new double[] {1, 0, 0, 0, 0, cos, -sin, 0, 0, sin, cos, 0});
    }

    /**
     * @return a rotation around the Z axis, in degrees, applied before this transform
     */
    public AffineTransform rotateZ(double theta) {
        double cos = Math.cos(Math.toRadians(theta)), sin = Math.sin(Math.toRadians(theta));
        return multiply(m, new double[] {cos, -sin, 0, 0, sin, cos, 0, 0, 0, 0, 1, 0});
    }

    /**
     * @return a scale along each axis (-1 mirrors) applied before this transform
     */
    public AffineTransform scale(Vector scale) {
        return multiply(m, new double[] {scale.getX(), 0, 0, 0, 0, scale.getY(), 0, 0, 0, 0, scale.getZ(), 0});
    }

    /**
     * @return this transform followed by the other one
     */
    public AffineTransform combine(AffineTransform other) {
        return multiply(other.m, m);
    }

    /**
     * @return the same transform for WorldEdit
     */
    public com.sk89q.worldedit.math.transform.AffineTransform toWorldEdit() {
        return new com.sk89q.worldedit.math.transform.AffineTransform(m);
    }

    /**
     * @return the point moved by this transform
     */
    public Vector apply(Vector v) {
        return new Vector(m[0] * v.getX() + m[1] * v.getY() + m[2] * v.getZ() + m[3],
                m[4] * v.getX() + m[5] * v.getY() + m[6] * v.getZ() + m[7],
                m[8] * v.getX() + m[9] * v.getY() + m[10] * v.getZ() + m[11]);
    }

    /**
     * Stores the coefficients under "transform".
     */
    public void serialize(Config config) {
        List<Double> coefficients = new ArrayList<>();
        for (double d : m)
            coefficients.add(d);
        config.set("transform", coefficients);
    }

    /**
     * @return the transform stored under "transform", or the one that changes nothing
     */
    public static AffineTransform fromSection(Config config) {
        List<?> stored = config.getList("transform", null);
        if (stored == null || stored.size() != 12)
            return new AffineTransform();

        double[] coefficients = new double[12];
        for (int i = 0; i < 12; i++)
            coefficients[i] = ((Number) stored.get(i)).doubleValue();
        return new AffineTransform(coefficients);
    }
}
