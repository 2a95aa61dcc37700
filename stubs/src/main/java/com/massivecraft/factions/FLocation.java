// Stand-in for the FactionsUUID API (com.massivecraft.factions.FLocation): a chunk in a world.
package com.massivecraft.factions;

import java.util.Objects;

import org.bukkit.Location;

public final class FLocation {
    private final String worldName;
    private final int x;
    private final int z;

    public FLocation(Location location) {
        this(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public FLocation(String worldName, int x, int z) {
        this.worldName = worldName;
        this.x = x;
        this.z = z;
    }

    public String getWorldName() {
        return worldName;
    }

    /** @return the chunk x */
    public int getX() {
        return x;
    }

    /** @return the chunk z */
    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FLocation && ((FLocation) o).x == x && ((FLocation) o).z == z
                && ((FLocation) o).worldName.equals(worldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(worldName, x, z);
    }

    @Override
    public String toString() {
        return "[" + worldName + "," + x + "," + z + "]";
    }
}
