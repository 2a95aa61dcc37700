// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView): only the members FactionsKore calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public abstract class InventoryView {
    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public abstract String getTitle();

    public abstract InventoryType getType();

    /** The item on the player's cursor. */
    public final ItemStack getCursor() {
        return getPlayer().getItemOnCursor();
    }

    /** The item in a raw slot: top inventory slots first, then the player's. */
    public ItemStack getItem(int slot) {
        if (slot < 0)
            return null;
        int top = getTopInventory().getSize();
        return slot < top ? getTopInventory().getItem(slot) : getBottomInventory().getItem(slot - top);
    }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0)
            return null;
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }
}
