/*
 * Answers region, PvP and build questions by asking the WorldGuard plugin, which is looked up
 * again on every call. When that plugin is missing, disabled or not a WorldGuardPlugin, getRegions
 * gives an empty list and both checks give true.
 */
package com.fenvalin.v1_19_R3.worldguard;

import com.fenvalin.nms.worldguard.WorldguardHook;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.DefaultFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Asks WorldGuard about regions; without WorldGuard there are no regions and everything is allowed.
 */
public class WorldguardV1_19R3 implements WorldguardHook {
    public WorldguardV1_19R3() {
    }

    @Override
    public List<String> getRegions(Location location) {
        // A new list on every call, so callers may change it; it stays empty when no region
        // applies.
        List<String> regions = new ArrayList<>();
        WorldGuardPlugin worldGuard = getWorldGuard();
        if (worldGuard == null)
            return regions;

        for (ProtectedRegion region : getRegionSet(worldGuard, location))
            regions.add(region.getId());
        return regions;
    }

    @Override
    public boolean canBeDamaged(Player player) {
        WorldGuardPlugin worldGuard = getWorldGuard();
        // PvP is judged at the player's own location: true when the regions that apply there allow
        // the PVP flag.
        return worldGuard == null || getRegionSet(worldGuard, player.getLocation()).allows(DefaultFlag.PVP);
    }

    @Override
    public boolean canPlayerBuild(Player player, Location location) {
        WorldGuardPlugin worldGuard = getWorldGuard();
        // Building is left wholly to WorldGuard's own check for that player at that location.
        return worldGuard == null || worldGuard.canBuild(player, location);
    }

    private ApplicableRegionSet getRegionSet(WorldGuardPlugin worldGuard, Location location) {
        return worldGuard.getRegionManager(location.getWorld()).getApplicableRegions(location);
    }

    private WorldGuardPlugin getWorldGuard() {
        // Because the lookup is by name on every call, WorldGuard being loaded or disabled later
        // is seen on the next call.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
        // The instanceof test also gives null when no plugin of that name is loaded.
        return plugin instanceof WorldGuardPlugin && plugin.isEnabled() ? (WorldGuardPlugin) plugin : null;
    }
}
