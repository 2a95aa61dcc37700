package com.fenvalin.nms.world;

/**
 * Access to world details that differ between server versions.
 */
public interface NMSWorld {
    /**
     * Get the lowest block height of the world.
     *
     * @return the minimum height.
     */
    int getMinHeight();
}
