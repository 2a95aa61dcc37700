/*
 * Adapts the external staff plugin's vanish feature to the VanishProvider contract. Each method
 * first checks that the feature is enabled, and does nothing otherwise.
 */
package com.fenvalin.kore.vanishprovider;

import net.vulcandev.staff.features.vanish.VanishFeature;

import org.bukkit.entity.Player;

public class VulcanStaffProvider extends VanishProvider {
    public VulcanStaffProvider(String name) {
        super(name);
    }

    @Override
    public boolean isPlayerVanished(Player player) {
        // Short-circuits so a disabled feature reports every player as not vanished without
        // consulting its vanish store.
        return VanishFeature.getInstance().isFeatureEnabled() && VanishFeature.getInstance().getVanish().isVanished(player.getUniqueId());
    }

    @Override
    public void vanishPlayer(Player player) {
        if (!VanishFeature.getInstance().isFeatureEnabled())
            return;

        VanishFeature.getInstance().getVanish().vanish(player);
    }

    @Override
    public void unvanishPlayer(Player player) {
        if (!VanishFeature.getInstance().isFeatureEnabled())
            return;

        VanishFeature.getInstance().getVanish().unVanish(player);
    }
}
