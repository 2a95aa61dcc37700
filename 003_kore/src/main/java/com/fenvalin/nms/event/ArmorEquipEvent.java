package com.fenvalin.nms.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Event which is called when a player puts on or takes off a piece of armor.
 */
public class ArmorEquipEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private boolean cancelled;
    private final EquipMethod equipMethod;
    private final ArmorType type;
    private final ItemStack oldArmorPiece, newArmorPiece;

    public ArmorEquipEvent(@NotNull Player player, EquipMethod equipMethod, ArmorType type, ItemStack oldArmorPiece, ItemStack newArmorPiece) {
        super(player);

        this.equipMethod = equipMethod;
        this.type = type;
        this.oldArmorPiece = oldArmorPiece;
        this.newArmorPiece = newArmorPiece;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    /**
     * The handler list.
     *
     * @return the handlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Get how the armor was put on or taken off.
     *
     * @return the method.
     */
    public EquipMethod getMethod() {
        return equipMethod;
    }

    /**
     * Get the armor slot that changes.
     *
     * @return the armor type.
     */
    public ArmorType getType() {
        return type;
    }

    /**
     * Get the piece that was in the slot, if any.
     *
     * @return the old piece, null or air if the slot was empty.
     */
    public ItemStack getOldArmorPiece() {
        return oldArmorPiece;
    }

    /**
     * Get the piece that goes in the slot, if any.
     *
     * @return the new piece, null or air if the slot is emptied.
     */
    public ItemStack getNewArmorPiece() {
        return newArmorPiece;
    }

    public enum EquipMethod {
        /** Shift click from the inventory. */
        SHIFT_CLICK,
        /** Click or drag onto the armor slot. */
        DRAG,
        /** Pick up from or drop into the armor slot. */
        PICK_DROP,
        /** Right click with the armor in hand. */
        HOTBAR,
        /** Number key swap between the hotbar and the armor slot. */
        HOTBAR_SWAP,
        /** Put on by a dispenser. */
        DISPENSER,
        /** The armor broke. */
        BROKE,
        /** The player died. */
        DEATH,
        /** Passed on from the server's own armor event. */
        DELEGATED,
    }
}
