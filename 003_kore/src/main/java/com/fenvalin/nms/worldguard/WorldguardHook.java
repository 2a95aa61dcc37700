package com.fenvalin.nms.worldguard;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Access to WorldGuard regions.
 */
public interface WorldguardHook {
    /**
     * Get the ids of the regions at a location.
     *
     * @param location the location.
     * @return the region ids.
     */
    List<String> getRegions(Location location);

    /**
     * Check whether a player can be damaged where they stand.
     *
     * @param player the player.
     * @return true if PvP is allowed there.
     */
    boolean canBeDamaged(Player player);

    /**
     * Check whether a player may build at a location.
     *
     * @param player   the player.
     * @param location the location.
     * @return true if they may build there.
     */
    boolean canPlayerBuild(Player player, Location location);
}
