/*
 * Answers vanish queries and hides or shows players by passing each player to the HexaVanish
 * plugin's vanish manager. Each override fetches the plugin singleton and its manager when it is
 * called and keeps no state of its own, so the vanish state lives in HexaVanish alone.
 */
package com.fenvalin.kore.vanishprovider;

import dev.vertcode.hexavanish.HexaVanishPlugin;

import org.bukkit.entity.Player;

/**
 * Provides vanish support for Hexavanish.
 */
public class HexaVanishProvider extends VanishProvider {
    /**
     * Constructs a new vanish provider with a specified name.
     *
     * @param name the name of the vanish provider plugin
     */
    public HexaVanishProvider(String name) {
        super(name);
    }

    @Override
    public boolean isPlayerVanished(Player player) {
        // The player is handed to the manager and its answer is returned unchanged.
        return HexaVanishPlugin.getInstance().getVanishManager().IIllIIlIllIIlIlllIIllIIIllIIIllIlIIlIIIllIIlllIIllIllIlIIlllIIlllIlIlIIlllIIlllIIIllIIllIIlIIIllIIIlllIIIllIllIIIlllIIllIllIlllIIIllIIIllIIlIlIIllIIlIIIlllIIllIIllIllIlllIIIlIIlIIIlIIllIlIIllIlllIlIIIllIIIlIIIllIIIlIlIllIIllIlIll(player);
    }

    @Override
    public void vanishPlayer(Player player) {
        // Vanishing is left entirely to the manager; nothing is recorded here.
        HexaVanishPlugin.getInstance().getVanishManager().IlllIIlIIIlllIIIlIIllIlIllIIIlIIIllIlllIIIllIIlIIllIIllIlllIIllIIllIIllIIllIIlllIIlllIllIIllIlllIlIllIIlllIllIllIIlllIIllIIIlllIIIllIIIllIlllIIlllIIlIlIlIlIllIIIlllIIlIllIIllIIlllIIlIIIllIIIllIIlIIlllIlIllIllIIlIIIllIllIIlIIllIll(player);
    }

    @Override
    public void unvanishPlayer(Player player) {
        // This mirrors vanishPlayer and calls a different manager method with the same player.
        HexaVanishPlugin.getInstance().getVanishManager().IIllIIIllIllIIIlllIIIlllIIllIIlllIlIIIllIllIlIIlIIIlllIIlIIllIIllIlIllIIllIIIllIIlIllIIlIIlIIllIIlIlIIllIllIIlIlIIlIIIllIIlIllIllIIlllIllIIlIlllIIllIlIlllIIlllIIIlIIlIIllIlllIlIIllIIIllIlIlIIlIIllIllIlIllIIIllIIll(player);
    }
}
