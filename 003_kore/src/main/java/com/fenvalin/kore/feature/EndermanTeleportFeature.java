/*
 * Cancels each teleport event whose entity is an enderman; it keeps no state, so its enable and
 * disable hooks have nothing to do.
 */
package com.fenvalin.kore.feature;

import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.plugin.Plugin;

/**
 * Stops endermen from teleporting.
 */
public class EndermanTeleportFeature extends Feature {
    public EndermanTeleportFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {

    }

    /**
     * ignoreCancelled skips teleports another listener already cancelled; other entity types pass
     * untouched.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEndermanTeleport(EntityTeleportEvent event) {
        if (event.getEntityType() == EntityType.ENDERMAN)
            event.setCancelled(true);
    }
}
