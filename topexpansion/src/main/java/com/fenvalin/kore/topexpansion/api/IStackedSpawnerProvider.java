/*
 * Reports the stack size at a spawner location or block; implementations are also event listeners.
 */
package com.fenvalin.kore.topexpansion.api;

import org.bukkit.Location;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.event.Listener;

public interface IStackedSpawnerProvider extends Listener {
    int getStackSize(Location location);

    int getStackSize(CreatureSpawner creatureSpawner);
}
