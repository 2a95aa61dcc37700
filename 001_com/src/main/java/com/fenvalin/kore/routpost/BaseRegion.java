/*
 * Tests whether a location lies inside an inclusive box spanned by two stored corners, with the
 * first corner holding the minimum coordinates and setting the world.
 */
package com.fenvalin.kore.routpost;

import org.bukkit.Location;

public class BaseRegion {
    private final Location[] boundaries;

    public BaseRegion(Location[] boundaries) {
        this.boundaries = boundaries;
    }

    public boolean insideRegion(final Location location) {
        if(!location.getWorld().getName().equals(boundaries[0].getWorld().getName()))
            return false;

        final double minX = boundaries[0].getX(), minY = boundaries[0].getY(), minZ = boundaries[0].getZ();

        final double maxX = boundaries[1].getX(), maxY = boundaries[1].getY(), maxZ = boundaries[1].getZ();

        // Every bound is inclusive, so with x from 0 to 10 both edges match, while reversed
        // corners match nothing on that axis.
        return location.getX() >= minX && location.getX() <= maxX && location.getY() >= minY && location.getY() <= maxY && location.getZ() >= minZ && location.getZ() <= maxZ;

    }

    public Location[] getBoundaries() {
        return boundaries;
    }
}
