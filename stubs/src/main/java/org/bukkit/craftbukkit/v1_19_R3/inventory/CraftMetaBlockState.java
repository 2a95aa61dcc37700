// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.inventory.CraftMetaBlockState): the meta of a spawner item.
package org.bukkit.craftbukkit.v1_19_R3.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.v1_19_R3.block.CraftBlockState;
import org.bukkit.craftbukkit.v1_19_R3.block.CraftCreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.meta.BlockStateMeta;

public class CraftMetaBlockState extends CraftMetaItem implements BlockStateMeta {
    private final Material material;
    private CraftBlockState blockState;

    public CraftMetaBlockState(CraftMetaItem meta, Material material) {
        super(meta);
        this.material = material;
        if (meta instanceof CraftMetaBlockState)
            blockState = ((CraftMetaBlockState) meta).blockState;
    }

    /** A copy of the item's block state; a fresh one when it has none. */
    @Override
    public BlockState getBlockState() {
        if (blockState != null)
            return blockState.copyUnplaced();
        return new CraftCreatureSpawner(null, material, EntityType.PIG);
    }

    @Override
    public void setBlockState(BlockState blockState) {
        if (blockState != null && blockState.getType() != material)
            throw new IllegalArgumentException("Invalid blockState for " + material);
        this.blockState = blockState == null ? null : ((CraftBlockState) blockState).copyUnplaced();
    }

    private EntityType spawnedType() {
        return blockState instanceof CraftCreatureSpawner ? ((CraftCreatureSpawner) blockState).getSpawnedType() : null;
    }

    @Override
    public CraftMetaBlockState clone() {
        return (CraftMetaBlockState) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Only the spawned entity types of the states are compared, unlike CraftBukkit, which
        // compares all of the saved block data.
        return super.equals(o) && Objects.equals(spawnedType(), ((CraftMetaBlockState) o).spawnedType());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(spawnedType());
    }

    @Override
    public String toString() {
        String base = super.toString();
        return spawnedType() == null ? base : base + (base.isEmpty() ? "" : ", ") + "spawns=" + spawnedType();
    }
}
