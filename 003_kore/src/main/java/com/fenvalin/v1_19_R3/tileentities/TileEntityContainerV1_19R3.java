/*
 * A container tile entity whose inventory is read through the Bukkit block state of the same
 * block.
 */
package com.fenvalin.v1_19_R3.tileentities;

import com.fenvalin.nms.tileentities.NMSTileEntityContainer;

import net.minecraft.world.level.block.entity.TileEntityContainer;

import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;

/**
 * A block with an inventory, such as a chest.
 */
public class TileEntityContainerV1_19R3 extends TileEntityV1_19R3 implements NMSTileEntityContainer {
    public TileEntityContainerV1_19R3(TileEntityContainer tileEntity) {
        super(tileEntity);
    }

    @Override
    public Inventory getInventory() {
        // The block's state must be a Container, or the cast throws.
        return ((Container) getBlock().getState()).getInventory();
    }
}
