// Stand-in for the Bukkit API (org.bukkit.block.CreatureSpawner): only the members FactionsKore calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends BlockState {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType creatureType);

    /** The ticks until the spawner spawns. */
    int getDelay();

    void setDelay(int delay);
}
