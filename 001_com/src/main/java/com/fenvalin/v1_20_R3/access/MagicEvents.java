/*
 * Adapts two Bukkit player events to the shared interface: it returns the fishing hook entity of a
 * fish event and turns the slot of a consume event into the project's Hand value.
 */
package com.fenvalin.v1_20_R3.access;

import com.fenvalin.nms.access.NMSMagicEvents;
import com.fenvalin.nms.struct.Hand;

import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;

public class MagicEvents implements NMSMagicEvents {
    /**
     * Gets the fishing hook from the {@link org.bukkit.event.player.PlayerFishEvent}
     *
     * @param e the event
     */
    @Override
    public Entity getFishingHook(PlayerFishEvent e) {
        return e.getHook();
    }

    @Override
    public Hand getHand(PlayerItemConsumeEvent e) {
        // Only EquipmentSlot.HAND gives Hand.MAIN; every other slot value gives Hand.OFF_HAND.
        return e.getHand() == EquipmentSlot.HAND ? Hand.MAIN : Hand.OFF_HAND;
    }
}
