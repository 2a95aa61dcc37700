// Stand-in for Minecraft's tile entity of a block with an inventory (chest, dispenser, hopper...) (net.minecraft.world.level.block.entity.TileEntityContainer).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.World;

public class TileEntityContainer extends TileEntity {
    public TileEntityContainer(World level, BlockPosition position) {
        super(level, position);
    }
}
