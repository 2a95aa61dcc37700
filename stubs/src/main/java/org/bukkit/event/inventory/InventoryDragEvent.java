// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryDragEvent): only the members FactionsKore calls.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Map;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The cursor's stack dragged over several slots.
 */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    private final ItemStack oldCursor;
    private final DragType type;
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(view);
        this.oldCursor = oldCursor;
        this.type = right ? DragType.SINGLE : DragType.EVEN;
        this.addedItems = Collections.unmodifiableMap(slots);
    }

    /** The items put into each raw slot. */
    public Map<Integer, ItemStack> getNewItems() {
        return addedItems;
    }

    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }

    public DragType getType() {
        return type;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
