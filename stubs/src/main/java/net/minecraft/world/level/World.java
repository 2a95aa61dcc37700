// Stand-in for Minecraft's world (net.minecraft.world.level.World): only the members the version adapters call, backed by a stand-in world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntityBeacon;
import net.minecraft.world.level.block.entity.TileEntityContainer;
import net.minecraft.world.level.block.entity.TileEntityMobSpawner;
import net.minecraft.world.phys.AxisAlignedBB;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.block.CraftContainer;

public class World {
    private final CraftWorld world;

    public World(CraftWorld world) {
        this.world = world;
    }

    public CraftWorld getWorld() {
        return world;
    }

    /** The lowest block height. */
    public int v_() {
        return world.getMinHeight();
    }

    /** The height above the highest block. */
    public int ai() {
        return world.getMaxHeight();
    }

    /** 1.20 R3's name of {@link #v_()}. */
    public int J_() {
        return v_();
    }

    /** 1.20 R3's name of {@link #ai()}. */
    public int al() {
        return ai();
    }

    /** Whether no solid block overlaps the box. */
    public boolean b(AxisAlignedBB box) {
        for (int x = (int) Math.floor(box.a); x < Math.ceil(box.d); x++)
            for (int y = (int) Math.floor(box.b); y < Math.ceil(box.e); y++)
                for (int z = (int) Math.floor(box.c); z < Math.ceil(box.f); z++)
                    if (world.getType(x, y, z).isSolid())
                        return false;
        return true;
    }

    /** The tile entity of a block, or null if the block has none. */
    public TileEntity getBlockEntity(BlockPosition position) {
        // Each call here builds a new tile entity, so two calls never give the same object;
        // Minecraft returns the one the block keeps.
        Material type = world.getType(position.u(), position.v(), position.w());
        if (type == Material.BEACON)
            return new TileEntityBeacon(this, position);
        if (type == Material.SPAWNER)
            return new TileEntityMobSpawner(this, position);
        if (CraftContainer.isContainer(type))
            return new TileEntityContainer(this, position);
        if (type.name().contains("SIGN"))
            return new TileEntity(this, position);
        return null;
    }
}
