// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.CraftCreatureSpawner): a spawner's snapshot.
package org.bukkit.craftbukkit.v1_19_R3.block;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

/**
 * setSpawnedType rejects every type that is not alive, unlike CraftBukkit, which rejects only null
 * or nameless types.
 */
public class CraftCreatureSpawner extends CraftBlockState implements CreatureSpawner {
    private EntityType spawnedType;
    private int delay;

    public CraftCreatureSpawner(CraftBlock block, Material type, EntityType spawnedType) {
        super(block, type);
        this.spawnedType = spawnedType;
        this.delay = block == null ? 20 : block.getCraftWorld().getSpawnerDelay(block.getX(), block.getY(), block.getZ());
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public EntityType getSpawnedType() {
        return spawnedType;
    }

    @Override
    public void setSpawnedType(EntityType creatureType) {
        if (creatureType == null || !creatureType.isAlive())
            throw new IllegalArgumentException("Can't spawn EntityType " + creatureType + " from mobspawners!");
        this.spawnedType = creatureType;
    }

    @Override
    public boolean update(boolean force) {
        boolean result = super.update(force);
        CraftBlock block = (CraftBlock) getBlock();
        if (result && block != null) {
            block.getCraftWorld().setSpawnerType(block.getX(), block.getY(), block.getZ(), spawnedType);
            block.getCraftWorld().setSpawnerDelay(block.getX(), block.getY(), block.getZ(), delay);
        }
        return result;
    }

    @Override
    public CraftBlockState copyUnplaced() {
        return new CraftCreatureSpawner(null, getType(), spawnedType);
    }
}
