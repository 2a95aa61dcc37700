/*
 * Holds per-world settings (max, min, a Y range and a minimum distance from claims), which are set
 * once in a constructor and never changed afterwards, only read through getters.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.NMS;

import org.bukkit.World;

@SuppressWarnings("deprecation")
public class WorldData {
    private World world;
    private int max, min, maxY, minY, minDistanceFromClaims;

    public WorldData(World world, int max, int min, int minDistanceFromClaims) {
        // Uses the world's maximum height as the upper Y bound when none is given.
        this(world, max, min, world.getMaxHeight(), minDistanceFromClaims);
    }

    public WorldData(World world, int max, int min, int maxY, int minDistanceFromClaims) {
        this.world = world;
        this.max = max;
        this.min = min;
        this.maxY = maxY;
        // The lower Y bound is never a parameter; it is read from the NMS view of the world, so
        // both constructors take it from the world itself.
        this.minY = NMS.getTheNMS().getWorld(world).getMinHeight();
        this.minDistanceFromClaims = minDistanceFromClaims;
    }

    public World getWorld() {
        return world;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getMinDistanceFromClaims() {
        return minDistanceFromClaims;
    }

    public int getMaxY() {
        return maxY;
    }
    
    public int getMinY() {
    	return minY;
    }
}
