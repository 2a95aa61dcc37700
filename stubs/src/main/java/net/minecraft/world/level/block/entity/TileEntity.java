// Stand-in for Minecraft's tile entity (net.minecraft.world.level.block.entity.TileEntity): the data of a block in a stand-in world.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.World;

import org.bukkit.block.Block;

public class TileEntity {
    private final World level;
    private final BlockPosition position;

    public TileEntity(World level, BlockPosition position) {
        this.level = level;
        this.position = position;
    }

    /** The block this tile entity belongs to. */
    public Block getBukkitBlock() {
        return level.getWorld().getBlockAt(position.u(), position.v(), position.w());
    }
}
