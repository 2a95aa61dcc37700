/*
 * Reads stack sizes from the Kore spawner stacking feature, falling back to 1 when that feature is
 * off or the spawner is not stacked.
 */
package com.fenvalin.kore.topexpansion.api;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.expansionstacker.features.SpawnerStackingFeature;

import org.bukkit.Location;
import org.bukkit.block.CreatureSpawner;

public class KoreStackedSpawnerProvider implements IStackedSpawnerProvider {
    /**
     * Looked up once when the class loads and shared by every instance.
     */
    private static final SpawnerStackingFeature feature = FactionsKore.get().getFeature(SpawnerStackingFeature.class);

    @Override
    public int getStackSize(Location location) {
        // While stacking is turned off, each spawner counts as one.
        if (!feature.isOn())
            return 1;

        return feature.isStackedSpawner(location) ? feature.getStackedSpawner(location).getStackSize() : 1;
    }

    @Override
    public int getStackSize(CreatureSpawner creatureSpawner) {
        if (!feature.isOn())
            return 1;

        return feature.isStackedSpawner(creatureSpawner) ? feature.getStackedSpawner(creatureSpawner).getStackSize() : 1;
    }
}
