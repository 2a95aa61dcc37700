// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType): only the members FactionsKore calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING, ENDER_CHEST, DISPENSER, DROPPER, HOPPER;

    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE
    }
}
