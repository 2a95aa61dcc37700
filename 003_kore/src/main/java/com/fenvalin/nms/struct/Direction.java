/*
 * Six block faces, each with its one-block step on x, y and z, which Position.shift adds to a
 * position.
 */
package com.fenvalin.nms.struct;

/**
 * One of the six directions a block can face.
 */
public enum Direction {
    /**
     * EAST shifts (4, 64, 7) to (5, 64, 7).
     */
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int modX, modY, modZ;

    Direction(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }
}
