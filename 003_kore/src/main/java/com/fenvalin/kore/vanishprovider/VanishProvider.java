package com.fenvalin.kore.vanishprovider;

import org.bukkit.entity.Player;

/**
 * Hides and shows players through a vanish plugin.
 */
public abstract class VanishProvider {
    private final String name;

    /**
     * Constructs a new vanish provider with a specified name.
     *
     * @param name the name of the vanish provider plugin
     */
    public VanishProvider(String name) {
        this.name = name;
    }

    /**
     * Gets the name of the vanish plugin.
     */
    public String getName() {
        return name;
    }

    public abstract boolean isPlayerVanished(Player player);

    public abstract void vanishPlayer(Player player);

    public abstract void unvanishPlayer(Player player);
}
