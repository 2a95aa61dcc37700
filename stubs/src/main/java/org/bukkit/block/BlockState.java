// Stand-in for the Bukkit API (org.bukkit.block.BlockState): only the members FactionsKore calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A snapshot of a block; changes reach the world on update(). */
public interface BlockState {
    Block getBlock();

    Material getType();

    void setType(Material type);

    World getWorld();

    Location getLocation();

    boolean update();

    boolean update(boolean force);
}
