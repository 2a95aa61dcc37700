// Stand-in for the Bukkit API (org.bukkit.block.data.Directional): only the members FactionsKore calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/**
 * Block data of a block that faces a direction (dispensers, droppers, observers...).
 */
public interface Directional extends BlockData {
    BlockFace getFacing();
}
