package com.fenvalin.nms.tileentities;

/**
 * A mob spawner.
 */
public interface NMSMobSpawner extends NMSTileEntity {
    /**
     * Get the ticks until the next spawn.
     *
     * @return the delay.
     */
    int getSpawnDelay();

    /**
     * Set the ticks until the next spawn.
     *
     * @param delay the delay.
     */
    void setSpawnDelay(int delay);
}
