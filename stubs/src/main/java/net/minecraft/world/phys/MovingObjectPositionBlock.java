// Stand-in for Minecraft's block hit result (net.minecraft.world.phys.MovingObjectPositionBlock): only the members the version adapters call.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPosition;

public class MovingObjectPositionBlock extends MovingObjectPosition {
    private final BlockPosition position;

    public MovingObjectPositionBlock(BlockPosition position) {
        this.position = position;
    }

    public BlockPosition a() {
        return position;
    }
}
