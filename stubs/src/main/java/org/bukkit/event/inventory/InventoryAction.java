// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryAction): only the members FactionsKore and the stand-in server use.
package org.bukkit.event.inventory;

/**
 * What a click does to the items.
 */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, COLLECT_TO_CURSOR, MOVE_TO_OTHER_INVENTORY
}
