/*
 * Reads and writes a spawner's delay through the Bukkit CreatureSpawner state of its block.
 */
package com.fenvalin.v1_19_R3.tileentities;

import com.fenvalin.nms.tileentities.NMSMobSpawner;

import net.minecraft.world.level.block.entity.TileEntityMobSpawner;

import org.bukkit.block.CreatureSpawner;

/**
 * A mob spawner.
 */
public class TileEntityMobSpawnerV1_19R3 extends TileEntityV1_19R3 implements NMSMobSpawner {
    public TileEntityMobSpawnerV1_19R3(TileEntityMobSpawner tileEntity) {
        super(tileEntity);
    }

    @Override
    public int getSpawnDelay() {
        return ((CreatureSpawner) getBlock().getState()).getDelay();
    }

    @Override
    public void setSpawnDelay(int delay) {
        CreatureSpawner spawner = (CreatureSpawner) getBlock().getState();
        spawner.setDelay(delay);
        // The state is a snapshot, so update() is what writes the new delay back to the block.
        spawner.update();
    }
}
