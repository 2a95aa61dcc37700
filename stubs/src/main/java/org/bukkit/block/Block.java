// Stand-in for the Bukkit API (org.bukkit.block.Block): only the members FactionsKore calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    void setType(Material type);

    /** Sets the type; the stand-in has no physics, so applyPhysics changes nothing. */
    void setType(Material type, boolean applyPhysics);

    World getWorld();

    Chunk getChunk();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    /** The face of this block that touches the other block, or null if they don't touch. */
    BlockFace getFace(Block block);

    /** A snapshot of the block, of the kind that fits its type (CreatureSpawner for a spawner). */
    BlockState getState();

    @Deprecated
    byte getData();

    /** Openable (a door, trapdoor or fence gate, a Gate for the latter) or plain block data. */
    BlockData getBlockData();

    boolean isLiquid();

    /** Breaks the block, dropping it as an item; false if it was air. */
    boolean breakNaturally();

    void setBlockData(BlockData data);

    /** Sets the data; the stand-in has no physics, so applyPhysics changes nothing. */
    void setBlockData(BlockData data, boolean applyPhysics);

    boolean isReplaceable();
}
