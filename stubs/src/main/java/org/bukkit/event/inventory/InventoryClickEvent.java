// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent): only the members FactionsKore calls.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    private final ClickType click;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int whichSlot;
    private final int hotbarKey;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click) {
        this(view, type, rawSlot, click, -1);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarKey = hotbarKey;
        int top = view.getTopInventory().getSize();
        // In the lower inventory this only subtracts the top size; Bukkit's convertSlot maps a
        // player's storage rows to slots 9 to 35 and the hotbar to 0 to 8.
        this.whichSlot = rawSlot < top ? rawSlot : rawSlot - top;
        this.action = actionOf(getCurrentItem(), getCursor());
    }

    /** What the click does, from the clicked item and the cursor before it. */
    private InventoryAction actionOf(ItemStack current, ItemStack cursor) {
        boolean noCurrent = current == null || current.getType() == Material.AIR;
        boolean noCursor = cursor == null || cursor.getType() == Material.AIR;
        if (click == ClickType.DOUBLE_CLICK)
            return noCursor ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
        if (click.isShiftClick())
            return noCurrent ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        if (noCurrent && noCursor)
            return InventoryAction.NOTHING;
        // Right clicks get the same actions as left ones here; on a server they report PICKUP_HALF
        // or PLACE_ONE instead.
        return noCursor ? InventoryAction.PICKUP_ALL : noCurrent ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
    }

    public InventoryAction getAction() {
        return action;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    /** The hotbar slot of a number-key click, else -1. */
    public int getHotbarButton() {
        return hotbarKey;
    }

    public ItemStack getCursor() {
        return getView().getCursor();
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public int getSlot() {
        return whichSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }

    @Deprecated
    public void setCursor(ItemStack stack) {
        getView().getPlayer().setItemOnCursor(stack);
    }

    public void setCurrentItem(ItemStack stack) {
        Inventory clicked = getClickedInventory();
        if (clicked != null)
            clicked.setItem(whichSlot, stack);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
