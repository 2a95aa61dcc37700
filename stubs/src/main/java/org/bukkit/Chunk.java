// Stand-in for the Bukkit API (org.bukkit.Chunk): only the members FactionsKore calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    Block getBlock(int x, int y, int z);

    /** The blocks of the chunk that hold data of their own, such as spawners and signs. */
    BlockState[] getTileEntities();

    /** Keeps the chunk loaded for a plugin; false if the plugin already does. */
    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);

    /** Every chunk of a stand-in world is in memory, so it is loaded. */
    boolean isLoaded();

    /** Loads the chunk; every chunk of a stand-in world is in memory, so it is loaded. */
    boolean load();

    /** Unloads the chunk; every chunk of a stand-in world stays in memory. */
    boolean unload(boolean save);

    /** Unloads the chunk, saving it; every chunk of a stand-in world stays in memory. */
    boolean unload();

    org.bukkit.entity.Entity[] getEntities();
}
