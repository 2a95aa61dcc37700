/*
 * Tests whether a location lies inside an axis-aligned box set by two corner locations, inclusive
 * on every face, after first requiring the same world name as the first corner.
 */
package com.fenvalin.kore.routpost;

import org.bukkit.Location;

public class BaseRegion {
    private final Location[] boundaries;

    public BaseRegion(Location[] boundaries) {
        this.boundaries = boundaries;
    }

    /**
     * Expects boundaries[0] to hold the smallest x, y and z and boundaries[1] the largest; the
     * corners are not sorted here, so a pair swapped on any axis matches no location.
     */
    public boolean insideRegion(Location location) {
        if (!location.getWorld().getName().equals(boundaries[0].getWorld().getName()))
            return false;

        double lowX = boundaries[0].getX();
        double lowY = boundaries[0].getY();
        double lowZ = boundaries[0].getZ();

        double highX = boundaries[1].getX();
        double highY = boundaries[1].getY();
        double highZ = boundaries[1].getZ();

        // Bounds are inclusive: with corners (0,0,0) and (10,5,10), the point (10,5,3) counts as
        // inside.
        return location.getX() >= lowX && location.getX() <= highX
                && location.getY() >= lowY && location.getY() <= highY
                && location.getZ() >= lowZ && location.getZ() <= highZ;
    }
}
