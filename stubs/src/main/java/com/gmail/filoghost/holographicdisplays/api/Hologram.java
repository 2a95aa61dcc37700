// Stand-in for the HolographicDisplays API (com.gmail.filoghost.holographicdisplays.api.Hologram): only the members FactionsKore calls.
package com.gmail.filoghost.holographicdisplays.api;

import com.gmail.filoghost.holographicdisplays.api.line.TextLine;

import org.bukkit.Location;

public interface Hologram {
    /** Adds a text line below the others. */
    TextLine appendTextLine(String text);

    /** @return the number of lines */
    int size();

    void removeLine(int index);

    void clearLines();

    void teleport(Location location);

    void delete();

    boolean isDeleted();
}
