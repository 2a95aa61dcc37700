// Stand-in for the Bukkit API (org.bukkit.block.data.type.CaveVinesPlant): only the members FactionsKore calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/**
 * Block data of cave vines, which may carry glow berries.
 */
public interface CaveVinesPlant extends BlockData {
    boolean isBerries();

    void setBerries(boolean berries);
}
