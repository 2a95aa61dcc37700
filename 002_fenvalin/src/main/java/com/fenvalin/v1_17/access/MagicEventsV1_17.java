package com.fenvalin.v1_17.access;

import com.fenvalin.nms.access.NMSMagicEvents;

import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerFishEvent;

/**
 * An access class for the Spigot API's event methods
 */
public class MagicEventsV1_17 implements NMSMagicEvents {
    @Override
    public Entity getFishingHook(PlayerFishEvent event) {
        return event.getHook();
    }
}
