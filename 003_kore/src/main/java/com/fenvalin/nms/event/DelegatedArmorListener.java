package com.fenvalin.nms.event;

import org.bukkit.event.Listener;

/**
 * A listener that passes a server's own armor events on as {@link ArmorEquipEvent}s.
 */
public interface DelegatedArmorListener extends Listener {
}
