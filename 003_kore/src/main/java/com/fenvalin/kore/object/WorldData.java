/*
 * Holds a world together with three integer settings, max, min and minDistanceFromClaims, that are
 * set once in the constructor and only read through getters afterwards.
 */
package com.fenvalin.kore.object;

import org.bukkit.World;

public class WorldData {
    private World world;
    private int max;
    private int min;
    private int minDistanceFromClaims;

    public WorldData(World world, int max, int min, int minDistanceFromClaims) {
        this.world = world;
        this.max = max;
        this.min = min;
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

    public int getMinDistanceFromClaims(){
        return minDistanceFromClaims;
    }
}
