// Stand-in for Minecraft's tile entity of a beacon (net.minecraft.world.level.block.entity.TileEntityBeacon).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.World;

public class TileEntityBeacon extends TileEntity {
    public TileEntityBeacon(World level, BlockPosition position) {
        super(level, position);
    }
}
