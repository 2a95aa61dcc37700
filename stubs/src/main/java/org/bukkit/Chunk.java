// Stand-in for the Bukkit API (org.bukkit.Chunk): only the members FactionsKore calls.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    Block getBlock(int x, int y, int z);
}
