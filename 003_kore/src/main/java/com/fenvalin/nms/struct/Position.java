package com.fenvalin.nms.struct;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * The position of a block.
 */
public class Position {
    private final int x, y, z;

    public Position(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Position(Location location) {
        this(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Position(Block block) {
        this(block.getX(), block.getY(), block.getZ());
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /**
     * Get the position next to this one.
     *
     * @param direction the direction to go.
     * @return the position one block away.
     */
    public Position shift(Direction direction) {
        return new Position(x + direction.getModX(), y + direction.getModY(), z + direction.getModZ());
    }

    /**
     * Get the location of this position in a world.
     *
     * @param world the world.
     * @return the location.
     */
    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Position && ((Position) o).x == x && ((Position) o).y == y && ((Position) o).z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
