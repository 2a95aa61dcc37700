package com.fenvalin.nms.access;

import com.fenvalin.nms.struct.Hand;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Access to event details that differ between server versions.
 *
 * Some Bukkit events fire once per hand (for example, {@link PlayerInteractEvent} fires for the main hand and the offhand),
 * so the hand an event fires for has to be checked.
 */
public interface NMSMagicEvents {
    Entity getFishingHook(PlayerFishEvent event);

    /**
     * Verify the hand that a certain {@link PlayerInteractEvent} is firing for.
     * @param event the event.
     * @return true if it is the main hand or no hand, false if it is the offhand.
     */
    default boolean verifyHandiness(PlayerInteractEvent event) {
        return event.getHand() == null || event.getHand() == EquipmentSlot.HAND;
    }

    /**
     * Verify the hand that a certain {@link BlockPlaceEvent} is firing for.
     *
     * @param event the event.
     * @return true if it is the main hand, false otherwise.
     */
    default boolean verifyHandiness(BlockPlaceEvent event) {
        return event.getHand() == EquipmentSlot.HAND;
    }

    /**
     * Get the hand of the event.
     *
     * @param event the event.
     * @return the hand.
     */
    default Hand getHand(BlockPlaceEvent event) {
        if (event.getHand() == EquipmentSlot.HAND) {
            return Hand.MAIN;
        } else {
            return Hand.OFF_HAND;
        }
    }

    /**
     * Get the hand of the event.
     *
     * @param event the event.
     * @return the hand.
     */
    default Hand getHand(PlayerItemConsumeEvent event) {
        return Hand.MAIN;
    }

    /**
     * Get the hand of the event.
     *
     * @param event the event.
     * @return the hand or null if unknown.
     */
    default Hand getHand(PlayerInteractEvent event) {
        if (event.getHand() == null) {
            return null;
        } else if (event.getHand() == EquipmentSlot.HAND) {
            return Hand.MAIN;
        } else {
            return Hand.OFF_HAND;
        }
    }

    default EntityDeathEvent constructDeathEvent(Player killer, LivingEntity killedEntity, List<ItemStack> drops) {
        return new EntityDeathEvent(killedEntity, drops);
    }
}
