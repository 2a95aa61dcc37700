package com.fenvalin.kore.integration.hologram;

import org.bukkit.Location;

/**
 * Represents anything hologram-related.
 */
public interface HologramProvider {
    /**
     * Create a new hologram at a certain location.
     *
     * @param loc Location of the hologram.
     * @return Hologram object that was created.
     */
    Hologram createHologram(Location loc);
}
