package com.fenvalin.kore.object.block;

import com.fenvalin.kore.featureobjs.pocean.PocketOceanTask;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Creates workers that set blocks a few at a time.
 */
public class BlockSettingTasks {

    /**
     * @param world         the world of the chunks
     * @param chunks        the chunks whose every block the task is given
     * @param blocksPerTick how many blocks each tick handles
     * @param task          what is done to each block
     * @return a worker that has not started yet
     */
    public static BlockSettingWorker createChunkWorker(World world, List<Chunk> chunks, int blocksPerTick, PocketOceanTask task) {
        return new BlockSettingWorker(world, chunks, blocksPerTick, task);
    }
}
