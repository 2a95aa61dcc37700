/*
 * Turns each Bukkit SpawnerSpawnEvent into a PreSpawnSpawnerEvent, marking it a duplicate when the
 * same spawner already fired in the same tick, and passes the cancel state both ways.
 */
package com.fenvalin.v1_19_R3.event;

import com.fenvalin.kore.NMS;
import com.fenvalin.nms.event.PreSpawnSpawnerEvent;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.SpawnerSpawnEvent;

/**
 * Adapts spawner spawns: a spawner that spawns more than one mob in a tick fires the later ones as duplicates.
 */
public class PreSpawnSpawnerEventAdapter implements Listener {
    private Block lastSpawner;
    /**
     * With lastSpawner still null, the first event is never a duplicate.
     */
    private long lastTick = -1;

    @EventHandler(priority = EventPriority.LOWEST)
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        Block block = event.getSpawner().getBlock();
        long tick = NMS.getTheNMS().getCurrentTick();
        // A spawner that spawns twice in tick 500 gives a fresh event and then a duplicate.
        boolean duplicate = block.equals(lastSpawner) && tick == lastTick;
        lastSpawner = block;
        lastTick = tick;

        PreSpawnSpawnerEvent preSpawnEvent = new PreSpawnSpawnerEvent(block, event.getEntityType(), duplicate);
        preSpawnEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(preSpawnEvent);
        // Writing back lets listeners of the new event cancel the Bukkit spawn.
        event.setCancelled(preSpawnEvent.isCancelled());
    }
}
