package com.fenvalin.kore.object.block;

import com.fenvalin.kore.featureobjs.pocean.PocketOceanTask;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Hands every block of some chunks to a task, bottom to top, a number of blocks per tick.
 */
public class BlockSettingWorker {
    private final List<Chunk> chunks;
    private final int blocksPerTick;
    private final PocketOceanTask task;
    private final int minY;
    private final int maxY;

    private boolean started;
    //The position of the next block: chunk index, y, then x/z inside the chunk
    private int chunkIndex;
    private int y;
    private int column;

    BlockSettingWorker(World world, List<Chunk> chunks, int blocksPerTick, PocketOceanTask task) {
        this.chunks = chunks;
        this.blocksPerTick = Math.max(1, blocksPerTick);
        this.task = task;
        this.minY = world.getMinHeight();
        this.maxY = world.getMaxHeight();
    }

    /**
     * Lets the following ticks work.
     */
    public void start() {
        this.started = true;
        this.y = minY;
    }

    /**
     * Handles the next blocks.
     *
     * @return true when every block is done
     */
    public boolean tick() {
        if (!started)
            return false;

        for (int i = 0; i < blocksPerTick && chunkIndex < chunks.size(); i++) {
            task.set(chunks.get(chunkIndex).getBlock(column & 15, y, column >> 4));

            if (++column == 256) {
                column = 0;
                if (++y >= maxY) {
                    y = minY;
                    chunkIndex++;
                }
            }
        }
        return chunkIndex >= chunks.size();
    }
}
