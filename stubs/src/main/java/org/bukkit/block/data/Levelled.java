// Stand-in for the Bukkit API (org.bukkit.block.data.Levelled): only the members FactionsKore calls.
package org.bukkit.block.data;

/**
 * Block data with a level (water, lava, composters, cauldrons).
 */
public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);
}
