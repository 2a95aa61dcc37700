package com.fenvalin.kore.integration.hologram;

import java.util.List;

import org.bukkit.Location;

public interface Hologram {
    /**
     * Set a line on the given hologram.
     *
     * @param index The index of the line.
     * @param text The text to set.
     */
    void setLine(int index, String text);

    /**
     * Remove the line at the given index.
     *
     * @param index The index to remove.
     */
    void removeLine(int index);

    /**
     * Clear all lines of the hologram.
     */
    void clearLines();

    /**
     * Deletes the hologram.
     */
    void delete();

    /**
     * @return If the hologram was deleted.
     */
    boolean isDeleted();

    default void addLine(String text) {
        addLine(length(), text);
    }

    /**
     * Add a line to the hologram at the given index.
     *
     * @param index The index of the line.
     * @param text The text to add.
     */
    void addLine(int index, String text);

    /**
     * Teleports the hologram to the given location.
     *
     * @param loc the location to teleport the hologram to.
     */
    void teleport(Location loc);

    /**
     * Set all of the lines at once.
     *
     * @param lines The lines to set.
     */
    void setLines(List<String> lines);

    /**
     * @return The length of the hologram.
     */
    int length();
}
