/*
 * Keeps a set of player UUIDs that callers toggle with add and remove, and cancels fall damage for
 * anyone in it. The set is created fresh in onEnable and cleared in onDisable, and nothing writes
 * it anywhere, so toggles last only while the feature stays enabled.
 */
package com.fenvalin.kore.feature;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.Plugin;

/**
 * Feature that lets players toggle immunity to fall damage.
 */
public class JellyLegsFeature extends Feature {
    /**
     * Keyed by UUID rather than Player so an entry survives a relog; null until onEnable first
     * runs.
     */
    private Set<UUID> playersInJellyLegs;

    public JellyLegsFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
        // Disabling before any enable finds no set to clear.
        if (this.playersInJellyLegs == null) return;
        this.playersInJellyLegs.clear();
    }

    @Override
    public void onEnable() {
        this.playersInJellyLegs = new HashSet<>();
    }

    public boolean isInJellyLeg(Player player) {
        return this.playersInJellyLegs.contains(player.getUniqueId());
    }

    public void addPlayerToJellyLeg(Player player) {
        this.playersInJellyLegs.add(player.getUniqueId());
    }

    public void removePlayerFromJellyLeg(Player player) {
        this.playersInJellyLegs.remove(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFall(EntityDamageEvent e) {
        // The cast below relies on this instanceof check.
        if (e.getCause() != EntityDamageEvent.DamageCause.FALL || !(e.getEntity() instanceof Player)) return;
        if (this.isInJellyLeg((Player) e.getEntity())) e.setCancelled(true);
    }
}
