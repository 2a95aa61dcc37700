/*
 * Fallback provider that counts every spawner as a single unit, whatever its location or block
 * state.
 */
package com.fenvalin.kore.topexpansion.api;

import org.bukkit.Location;
import org.bukkit.block.CreatureSpawner;

public class DefaultSpawnerProvider implements IStackedSpawnerProvider {
    @Override
    public int getStackSize(Location location) {
        return 1;
    }

    @Override
    public int getStackSize(CreatureSpawner creatureSpawner) {
        return 1;
    }
}
