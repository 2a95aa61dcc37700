// Stand-in for the Bukkit API (org.bukkit.WorldBorder): only the members FactionsKore calls.
package org.bukkit;

public interface WorldBorder {
    /** @return the length of a side of the square border, in blocks */
    double getSize();

    void setSize(double newSize);

    Location getCenter();

    void setCenter(double x, double z);
}
