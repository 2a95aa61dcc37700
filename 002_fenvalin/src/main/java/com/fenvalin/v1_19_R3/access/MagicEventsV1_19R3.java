/*
 * Gets a fishing event's hook entity straight from the event's own getHook, with no server
 * internals involved.
 */
package com.fenvalin.v1_19_R3.access;

import com.fenvalin.nms.access.NMSMagicEvents;

import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerFishEvent;

public class MagicEventsV1_19R3 implements NMSMagicEvents {
    public MagicEventsV1_19R3() {
    }

    @Override
    public Entity getFishingHook(PlayerFishEvent event) {
        return event.getHook();
    }
}
