package com.fenvalin.kore.object;

import com.fenvalin.kore.feature.ChunkBusterFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.coreprotect.CoreProtectAPI;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * One placed chunk buster: clears the chunks around the placed block, a number of blocks per tick.
 */
public class ChunkBust {
    private final CoreProtectAPI coreProtect;
    private final int radius;
    private final Player startingPlayer;
    private final int blocksPerTick;
    private final List<String> blacklist;
    private final List<Chunk> toIterateOver;
    private final int minY;
    private final int topY;
    private final long totalBlocks;

    //The position of the next block to look at: chunk index, y, then x/z inside the chunk
    private int chunkIndex;
    private int y;
    private int column;
    private long done;

    /**
     * @param radius        the width of the square of chunks to bust, centred on the chunk it was placed in (an odd number)
     * @param placed        the chunk buster block
     * @param onlyBelow     true to clear only below the placed block
     * @param blocksPerTick how many blocks one call to {@link #iterate()} looks at
     * @param blacklist     names of materials that are never removed
     */
    public ChunkBust(ChunkBusterFeature feature, CoreProtectAPI coreProtect, int radius, Block placed, Player startingPlayer,
                     boolean onlyBelow, int blocksPerTick, List<String> blacklist) {
        this.coreProtect = coreProtect;
        this.radius = radius;
        this.startingPlayer = startingPlayer;
        this.blocksPerTick = Math.max(1, blocksPerTick);
        this.blacklist = blacklist;

        World world = placed.getWorld();
        int half = radius / 2;
        int centerX = placed.getX() >> 4;
        int centerZ = placed.getZ() >> 4;
        this.toIterateOver = new ArrayList<>();
        for (int x = centerX - half; x <= centerX + half; x++)
            for (int z = centerZ - half; z <= centerZ + half; z++)
                toIterateOver.add(world.getChunkAt(x, z));

        this.minY = world.getMinHeight();
        this.topY = onlyBelow ? placed.getY() - 1 : world.getMaxHeight() - 1;
        this.y = topY;
        this.totalBlocks = Math.max(0, (long) (topY - minY + 1) * 256 * toIterateOver.size());
    }

    /**
     * Clears the next blocks.
     *
     * @return true when every block has been looked at
     */
    public boolean iterate() {
        for (int i = 0; i < blocksPerTick; i++) {
            if (chunkIndex >= toIterateOver.size() || y < minY)
                return true;

            Block block = toIterateOver.get(chunkIndex).getBlock(column & 15, y, column >> 4);
            Material type = block.getType();
            if (type != Material.AIR && !blacklist.contains(type.name())) {
                if (coreProtect != null)
                    coreProtect.logRemoval(startingPlayer.getName(), block.getLocation(), type, (byte) 0);
                block.setType(Material.AIR, false);
            }
            done++;

            if (++column == 256) {
                column = 0;
                if (--y < minY) {
                    y = topY;
                    chunkIndex++;
                }
            }
        }
        return chunkIndex >= toIterateOver.size() || y < minY;
    }

    /**
     * @return the width of the square of chunks, in chunks
     */
    public int getRadius() {
        return radius;
    }

    /**
     * @return how much is done, from 0 to 1
     */
    public double getCompletionPercentage() {
        return totalBlocks == 0 ? 1 : (double) done / totalBlocks;
    }

    public Player getStartingPlayer() {
        return startingPlayer;
    }

    public Collection<Chunk> getToIterateOver() {
        return toIterateOver;
    }
}
