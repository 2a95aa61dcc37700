package com.fenvalin.kore.object;

import org.bukkit.util.Vector;

/**
 * The four compass directions, in clockwise order.
 */
public enum CompassDirection {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int x;
    private final int z;

    CompassDirection(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /**
     * @param yaw a Minecraft yaw: 0 faces south, 90 west, 180 north, 270 east
     * @return the direction closest to the yaw
     */
    public static CompassDirection fromYaw(float yaw) {
        double normalized = ((yaw % 360) + 360) % 360;
        int quarter = (int) Math.round(normalized / 90.0) % 4;
        //Quarters from the yaw: south, west, north, east
        return values()[(quarter + 2) % 4];
    }

    /**
     * @return the direction a quarter turn clockwise from this one
     */
    public CompassDirection next() {
        return values()[(ordinal() + 1) % 4];
    }

    /**
     * @return the clockwise angle, in degrees (0, 90, 180 or 270), from this direction to the other
     */
    public double getAngleBetween(CompassDirection other) {
        return ((other.ordinal() - ordinal() + 4) % 4) * 90.0;
    }

    /**
     * @return a unit vector pointing this way
     */
    public Vector getDirection() {
        return new Vector(x, 0, z);
    }
}
