/*
 * Watches inventory clicks, right clicks with armor in hand, item breaks and deaths, and turns
 * each armor change it spots into an ArmorEquipEvent through call. For clicks and right clicks, a
 * cancelled ArmorEquipEvent cancels the source event; breaks and deaths are only reported, since
 * their events are never cancelled. getArmor and typeOfSlot both need ArmorType's constants
 * ordered helmet, chestplate, leggings, boots, the reverse of how the armor contents array and
 * inventory slots 36 to 39 store them.
 */
package com.welralio.armorequip.kore;

import com.fenvalin.nms.event.ArmorEquipEvent;
import com.fenvalin.nms.event.ArmorType;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Fires an {@link ArmorEquipEvent} whenever a player puts on or takes off a piece of armor,
 * and takes back the change when that event is cancelled.
 */
public class ArmorListener implements Listener {
    //Blocks that are used (not equipped onto) when right clicked with armor in hand
    private final List<String> blockedMaterials;

    /**
     * The list is kept as given, not copied, and is matched exactly against Material names.
     */
    public ArmorListener(List<String> blockedMaterials) {
        this.blockedMaterials = blockedMaterials;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only clicks by a player inside their own player inventory count; clicks in an open
        // container's inventory or outside any inventory (null) are ignored.
        if (!(event.getWhoClicked() instanceof Player) || event.getClickedInventory() == null
                || event.getClickedInventory().getType() != InventoryType.PLAYER)
            return;

        Player player = (Player) event.getWhoClicked();
        ItemStack current = event.getCurrentItem();
        // Shift clicks and plain clicks both need to know whether the clicked slot is an armor
        // slot.
        boolean armorSlot = event.getSlotType() == InventoryType.SlotType.ARMOR;

        if (event.isShiftClick()) {
            // Because && binds before ||, a shift click on an armor slot takes the piece off and
            // is reported in any view; only putting armor on needs the player's own view and an
            // empty slot.
            ArmorType type = ArmorType.matchType(current);
            //Shift clicking only puts armor on from the player's own inventory view, into an empty slot
            if (type == null || !armorSlot && (event.getView().getType() != InventoryType.CRAFTING || !isEmpty(getArmor(player, type))))
                return;

            // Taking off reports the clicked piece as the old one; putting on reports it as the
            // new one.
            if (call(player, ArmorEquipEvent.EquipMethod.SHIFT_CLICK, type, armorSlot ? current : null, armorSlot ? null : current))
                event.setCancelled(true);
            return;
        }

        // Apart from shift clicks, only clicks directly on an armor slot are reported.
        if (!armorSlot)
            return;

        ArmorType slotType = typeOfSlot(event.getSlot());
        // A number key swap brings in the hotbar item of that key; any other click brings in the
        // cursor item.
        ItemStack newPiece = event.getClick() == ClickType.NUMBER_KEY ? player.getInventory().getItem(event.getHotbarButton()) : event.getCursor();
        // An empty new piece means the slot is being emptied, which is reported; a new piece of
        // another armor type is not reported.
        if (slotType == null || !isEmpty(newPiece) && ArmorType.matchType(newPiece) != slotType)
            return;

        ArmorEquipEvent.EquipMethod method = event.getClick() == ClickType.NUMBER_KEY ? ArmorEquipEvent.EquipMethod.HOTBAR_SWAP : ArmorEquipEvent.EquipMethod.PICK_DROP;
        if (call(player, method, slotType, current, newPiece))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;
        // Names are compared exactly with Material.name(), so the list must hold names in the
        // enum's upper case to match.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null
                && blockedMaterials.contains(event.getClickedBlock().getType().name()))
            return;

        ArmorType type = ArmorType.matchType(event.getItem());
        // Right clicking equips only into an empty slot, so nothing is reported when a piece of
        // that type is already worn.
        if (type == null || !isEmpty(getArmor(event.getPlayer(), type)))
            return;

        if (call(event.getPlayer(), ArmorEquipEvent.EquipMethod.HOTBAR, type, null, event.getItem())) {
            // Cancelling the interaction stops the equip, and updateInventory then resends the
            // inventory so the client's view agrees with the server's.
            event.setCancelled(true);
            event.getPlayer().updateInventory();
        }
    }

    @EventHandler
    public void onItemBreak(PlayerItemBreakEvent event) {
        // Any item can break; only armor types are reported, with the broken item as the old
        // piece.
        ArmorType type = ArmorType.matchType(event.getBrokenItem());
        if (type != null)
            call(event.getPlayer(), ArmorEquipEvent.EquipMethod.BROKE, type, event.getBrokenItem(), null);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // With keep-inventory on, the armor stays worn, so there is nothing to report.
        if (event.getKeepInventory())
            return;

        // Each worn piece is reported as its own removal; empty slots, which hold null or air, are
        // skipped.
        for (ItemStack piece : event.getEntity().getInventory().getArmorContents())
            if (!isEmpty(piece))
                call(event.getEntity(), ArmorEquipEvent.EquipMethod.DEATH, ArmorType.matchType(piece), piece, null);
    }

    /**
     * Calls the armor event.
     *
     * @return true if it was cancelled
     */
    private boolean call(Player player, ArmorEquipEvent.EquipMethod method, ArmorType type, ItemStack oldPiece, ItemStack newPiece) {
        // callEvent runs every listener before it returns, so isCancelled already holds their
        // final answer.
        ArmorEquipEvent armorEquipEvent = new ArmorEquipEvent(player, method, type, oldPiece, newPiece);
        Bukkit.getPluginManager().callEvent(armorEquipEvent);
        return armorEquipEvent.isCancelled();
    }

    //Armor contents go boots, leggings, chestplate, helmet
    private ItemStack getArmor(Player player, ArmorType type) {
        // Example: the first ArmorType constant, the helmet, has ordinal 0 and reads index 3 - 0 =
        // 3, the last entry.
        return player.getInventory().getArmorContents()[3 - type.ordinal()];
    }

    //The player inventory keeps the boots in slot 36 up to the helmet in slot 39
    private ArmorType typeOfSlot(int slot) {
        // Example: slot 36 gives values()[3], the boots, and slot 39 gives values()[0], the
        // helmet; any other slot gives null.
        return slot >= 36 && slot <= 39 ? ArmorType.values()[39 - slot] : null;
    }

    private boolean isEmpty(ItemStack itemStack) {
        // Names ending in AIR cover AIR, CAVE_AIR and VOID_AIR, and all of them count as no item.
        return itemStack == null || itemStack.getType().name().endsWith("AIR");
    }
}
