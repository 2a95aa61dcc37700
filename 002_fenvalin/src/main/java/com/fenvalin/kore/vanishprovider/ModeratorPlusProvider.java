package com.fenvalin.kore.vanishprovider;

import me.dreewww.moderatorplus.ModeratorPlus;

import org.bukkit.entity.Player;

/**
 * Provides vanish support for ModeratorPlus.
 */
public class ModeratorPlusProvider extends VanishProvider {

    /**
     * The plugin instance is fetched when the provider is constructed, so ModeratorPlus must
     * already be loaded then.
     */
    private final ModeratorPlus moderatorPlus = ModeratorPlus.getPlugin(ModeratorPlus.class);

    /**
     * Constructs a new vanish provider with a specified name.
     *
     * @param name the name of the vanish provider plugin
     */
    public ModeratorPlusProvider(String name) {
        super(name);
    }

    @Override
    public boolean isPlayerVanished(Player player) {
        // A player counts as vanished exactly when their UUID is in ModeratorPlus's vanish list.
        return this.moderatorPlus.getVanishList().contains(player.getUniqueId());
    }

    @Override
    public void vanishPlayer(Player player) {
        this.moderatorPlus.vanishPlayer(player);
    }

    @Override
    public void unvanishPlayer(Player player) {
        this.moderatorPlus.unVanishPlayer(player);
    }

}
