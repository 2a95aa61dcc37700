package com.fenvalin.kore.vanishprovider;

import de.myzelyam.api.vanish.VanishAPI;

import org.bukkit.entity.Player;

/**
 * Provides vanish support for SuperVanish and PremiumVanish, which share one API.
 */
public class SuperVanishProvider extends VanishProvider {
    /**
     * Constructs a new vanish provider with a specified name.
     *
     * @param name the name of the vanish provider plugin
     */
    public SuperVanishProvider(String name) {
        super(name);
    }

    @Override
    public boolean isPlayerVanished(Player player) {
        return VanishAPI.isInvisible(player);
    }

    @Override
    public void vanishPlayer(Player player) {
        VanishAPI.hidePlayer(player);
    }

    @Override
    public void unvanishPlayer(Player player) {
        VanishAPI.showPlayer(player);
    }
}
