/*
 * Drains water columns by rebuilding them downward, one batch of columns per server tick.
 * handleNewBlocks keeps the given blocks that are air or sit over air and have water above, and
 * queues them as pillars. A timer started in onEnable takes up to iterations-per-tick pillars from
 * the front of that queue each tick. For each pillar it fills the column downward with water until
 * it meets a block that is neither air nor water, then copies that block's data one block up.
 * onEnable must run before handleNewBlocks because it creates both lists, and onDisable cancels
 * the timer.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.Tool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Levelled;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class FastDrainFeature
extends Feature {
    /**
     * Spreads large batches across ticks: 1000 queued pillars at 200 per tick take five ticks.
     */
    @ConfigValue(name="iterations-per-tick")
    private int iterations;
    private List<Block> globalPillars;
    /**
     * Top water block of each column filled last tick, left as a source for one tick.
     */
    private List<Block> toSetBack;
    private BukkitTask bukkitTask;

    public FastDrainFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
        this.cancelTask(this.bukkitTask);
    }

    @Override
    public void onEnable() {
        this.globalPillars = new LinkedList<Block>();
        this.toSetBack = new LinkedList<Block>();
        this.runPillars();
    }

    public void handleNewBlocks(Set<Tool.ThreadSafeBlock> blocks) {
        // Scheduled with runTask so the block checks and the queue update happen on the main
        // thread, the same thread as the timer that drains the queue.
        new BukkitRunnable(){

            public void run() {
                ArrayList<Block> pillars = new ArrayList<Block>();
                Iterator<Tool.ThreadSafeBlock> iterator = blocks.iterator();
                while (iterator.hasNext()) {
                    Tool.ThreadSafeBlock tsb = iterator.next();
                    Block block = tsb.getLocation().getBlock();
                    // Any material whose name contains WATER counts as water above.
                    if ((block.getType() == Material.AIR || block.getRelative(BlockFace.DOWN).getType() == Material.AIR) && block.getRelative(BlockFace.UP).getType().toString().contains("WATER")) {
                        pillars.add(block);
                    }
                }
                FastDrainFeature.this.globalPillars.addAll(pillars);
            }
        }.runTask(this.getPlugin());
    }

    private void runPillars() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable(){

            public void run() {
                // Blocks placed as source water last tick become flowing water (data 8)
                FastDrainFeature.this.toSetBack.forEach(FastDrainFeature::setFalling);
                FastDrainFeature.this.toSetBack.clear();
                // A view of the queue's head; with 5 queued and a limit of 200, all 5 are taken.
                List<Block> toIterate = FastDrainFeature.this.globalPillars.subList(0, Math.min(FastDrainFeature.this.globalPillars.size(), FastDrainFeature.this.iterations));
                Iterator<Block> iterator = toIterate.iterator();
                while (iterator.hasNext()) {
                    Block block = iterator.next();
                    int y = block.getY();
                    boolean first = true;
                    // Stops at the first block that is neither air nor water, or before reaching y
                    // 0.
                    while (y > 0) {
                        Block toSet = block.getWorld().getBlockAt(block.getX(), y, block.getZ());
                        if (!toSet.getType().equals(Material.AIR) && !toSet.getType().toString().contains("WATER")) {
                            toSet.getRelative(BlockFace.UP).setBlockData(toSet.getBlockData(), true);
                            // That upper block now holds the solid block's data, so it leaves
                            // toSetBack; otherwise setFalling would cast it to Levelled next tick.
                            FastDrainFeature.this.toSetBack.remove(toSet.getRelative(BlockFace.UP));
                            break;
                        }
                        // Placed without physics so neighbours do not react while the column is
                        // still being built.
                        toSet.setType(Material.WATER, false);
                        if (first) {
                            FastDrainFeature.this.toSetBack.add(toSet);
                            first = false;
                        } else {
                            // Every block below the top becomes falling water at once.
                            setFalling(toSet);
                        }
                        --y;
                    }
                }
                // Removes the handled pillars from the backing list
                toIterate.clear();
            }
        };
        // Delay 0 and period 1: runs every tick from now, and the handle is kept for onDisable.
        this.bukkitTask = bukkitRunnable.runTaskTimer(this.getPlugin(), 0L, 1L);
    }

    // Makes the water block flowing water, falling (level 8)
    private static void setFalling(Block block) {
        Levelled water = (Levelled) block.getBlockData();
        water.setLevel(8);
        block.setBlockData(water, false);
    }
}
