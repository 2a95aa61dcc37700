// Stand-in for the Bukkit API (org.bukkit.block.Dispenser): only the members FactionsKore calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Dispenser extends Container {
    Inventory getInventory();
}
