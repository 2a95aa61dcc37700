// Stand-in for the WorldGuard plugin (com.sk89q.worldguard.bukkit.WorldGuardPlugin): the region manager of each world, in memory.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    private final Map<String, RegionManager> regionManagers = new HashMap<>();

    public RegionManager getRegionManager(World world) {
        return regionManagers.computeIfAbsent(world.getName(), name -> new RegionManager());
    }

    /** Regions protect their land: only a player with worldguard.region.bypass builds inside one. */
    public boolean canBuild(Player player, Location location) {
        return player.hasPermission("worldguard.region.bypass")
                || !getRegionManager(location.getWorld()).getApplicableRegions(location).iterator().hasNext();
    }
}
