// Stand-in for the Bukkit API (org.bukkit.block.Container): only the members FactionsKore calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/**
 * A block with an inventory (chest, dispenser, hopper...).
 */
public interface Container extends BlockState {
    /** The live inventory of the block. */
    Inventory getInventory();
}
