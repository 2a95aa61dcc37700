package com.fenvalin.nms.tileentities;

import org.bukkit.inventory.Inventory;

/**
 * A block with an inventory, such as a chest.
 */
public interface NMSTileEntityContainer extends NMSTileEntity {
    /**
     * Get the inventory of the block.
     *
     * @return the inventory.
     */
    Inventory getInventory();
}
