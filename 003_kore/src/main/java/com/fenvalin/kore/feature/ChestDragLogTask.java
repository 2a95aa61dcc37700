/*
 * Turns a finished drag into chest-log entries. It walks the chest contents and picks matching
 * stacks that are not yet full, up to as many as the drag filled slots. For each one it passes a
 * single left-click addition to the owning feature. The stack captured before the drag gives the
 * item to match and, for even drags, the total to split.
 */
package com.fenvalin.kore.feature;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

class ChestDragLogTask
extends BukkitRunnable {
    final Player player;
    final InventoryDragEvent event;
    final Inventory chestInventory;
    final ItemStack before;
    final com.fenvalin.kore.feature.FactionChestLogsFeature feature;

    ChestDragLogTask(com.fenvalin.kore.feature.FactionChestLogsFeature feature, InventoryDragEvent event, ItemStack before, Inventory chestInventory, Player player) {
        this.feature = feature;
        this.event = event;
        this.before = before;
        this.chestInventory = chestInventory;
        this.player = player;
    }

    public void run() {
        // An even drag splits the dragged stack over all new slots, any other drag places one item per slot
        int amount = this.event.getType() == DragType.EVEN ? this.before.getAmount() / this.event.getNewItems().size() : 1;
        int canDo = amount;
        int done = 0;
        for (ItemStack itemStack : this.chestInventory.getContents()) {
            // Stops once one entry per filled slot has been logged, so extra matching stacks in
            // the chest are ignored.
            if (done >= this.event.getNewItems().size()) break;
            if (itemStack == null || !itemStack.isSimilar(this.before) || itemStack.getMaxStackSize() == itemStack.getAmount() || this.feature.isAirOrNull(itemStack)) continue;
            ++done;
            Material material = itemStack.getType();
            // Caps the logged amount at the stack's free space: with 3 per slot and a stack at 62
            // of 64, 2 are logged.
            int added = itemStack.getAmount() + canDo > itemStack.getMaxStackSize() ? itemStack.getMaxStackSize() - itemStack.getAmount() : canDo;
            this.feature.parseClickAddFromChestInventory(this.player, new ItemStack(material, added), ClickType.LEFT);
        }
    }
}
