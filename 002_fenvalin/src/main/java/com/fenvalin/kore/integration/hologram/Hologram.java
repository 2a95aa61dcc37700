package com.fenvalin.kore.integration.hologram;

import org.bukkit.Location;

public interface Hologram {
    /**
     * Set a line to a certain string.
     *
     * @param index Line index.
     * @param line String to turn line into.
     */
    void setLine(int index, String line);

    /**
     * Remove a line from this hologram.
     *
     * @param index Line index.
     */
    void removeLine(int index);

    /**
     * Clear all lines from this hologram.
     */
    void clearLines();

    /**
     * Delete this holo from the world
     */
    void delete();
    
    /**
     * @return True iff the hologram has already been deleted, false otherwise.
     */
    boolean isDeleted();

    /**
     * Add a line to the end of this hologram.
     *
     * @param line String to turn line into.
     */
    default void addLine(String line) {
        addLine(length(), line);
    }

    /**
     * Add a line at a certain index in the hologram.
     *
     * @param line String to turn line into.
     * @param index Index to add the line at.
     */
    void addLine(int index, String line);

    /**
     * Teleport this hologram to a certain location.
     *
     * @param loc Location to teleport to.
     */
    void teleport(Location loc);

    /**
     * @return Number of lines the hologram has.
     */
    int length();
}
