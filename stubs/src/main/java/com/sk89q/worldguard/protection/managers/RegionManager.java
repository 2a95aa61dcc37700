// Stand-in for WorldGuard (com.sk89q.worldguard.protection.managers.RegionManager): only the members FactionsKore calls.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;

/**
 * The regions of one world, in memory.
 */
public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    /** The regions that contain the location's block. */
    public ApplicableRegionSet getApplicableRegions(Location location) {
        List<ProtectedRegion> found = new ArrayList<>();
        for (ProtectedRegion region : regions.values())
            if (region.contains(location.getBlockX(), location.getBlockY(), location.getBlockZ()))
                found.add(region);
        return new ApplicableRegionSet(found);
    }
}
