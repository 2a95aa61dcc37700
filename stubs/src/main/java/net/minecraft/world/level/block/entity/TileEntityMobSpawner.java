// Stand-in for Minecraft's tile entity of a mob spawner (net.minecraft.world.level.block.entity.TileEntityMobSpawner).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.World;

public class TileEntityMobSpawner extends TileEntity {
    public TileEntityMobSpawner(World level, BlockPosition position) {
        super(level, position);
    }
}
