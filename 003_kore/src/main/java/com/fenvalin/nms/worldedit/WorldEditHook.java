package com.fenvalin.nms.worldedit;

import com.sk89q.worldedit.math.transform.AffineTransform;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * Reads and pastes schematics with WorldEdit.
 */
public interface WorldEditHook {
    /**
     * Get the corners of a schematic, relative to where it is pasted, after a transform.
     *
     * @param path      the schematic file.
     * @param transform the transform, null for none.
     * @return the lowest and the highest corner.
     */
    Vector[] getSchematicDimensions(Path path, AffineTransform transform);

    /**
     * Paste a schematic, leaving out its air blocks.
     *
     * @param location  where to paste it.
     * @param path      the schematic file.
     * @param fixOffset whether to center the schematic horizontally on the location.
     * @param transform the transform, null for none.
     */
    void pasteSchematic(Location location, Path path, boolean fixOffset, AffineTransform transform);

    /**
     * Paste a schematic without a transform.
     */
    default void pasteSchematic(Location location, Path path, boolean fixOffset) {
        pasteSchematic(location, path, fixOffset, null);
    }

    /**
     * Round the parts of a transform to whole numbers where they are off only by rounding errors
     * (a rotation by 90 degrees gives 6.1E-17 instead of 0), so that blocks land where they should.
     *
     * @param transform the transform.
     * @return the fixed transform.
     */
    static AffineTransform fixTransform(AffineTransform transform) {
        double[] coefficients = transform.coefficients();
        for (int i = 0; i < coefficients.length; i++) {
            double rounded = Math.rint(coefficients[i]);
            if (Math.abs(coefficients[i] - rounded) < 1.0E-10)
                coefficients[i] = rounded;
        }
        return new AffineTransform(coefficients);
    }

    /**
     * Get the smallest coordinates of two vectors.
     */
    static Vector min(Vector a, Vector b) {
        return new Vector(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
    }

    /**
     * Get the largest coordinates of two vectors.
     */
    static Vector max(Vector a, Vector b) {
        return new Vector(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }
}
