// Stand-in for the Bukkit API (org.bukkit.block.Lidded): only the members FactionsKore calls.
package org.bukkit.block;

/**
 * A block with a lid that players see open or closed (chests).
 */
public interface Lidded {
    void open();

    void close();

    boolean isOpen();
}
