// Stand-in for the Bukkit API (org.bukkit.block.Block): only the members FactionsKore calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type);

    World getWorld();

    Chunk getChunk();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    /** A snapshot of the block, of the kind that fits its type (CreatureSpawner for a spawner). */
    BlockState getState();

    @Deprecated
    byte getData();
}
