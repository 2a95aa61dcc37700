// Stand-in for WorldGuard (com.sk89q.worldguard.protection.ApplicableRegionSet): only the members FactionsKore calls.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The regions at one place.
 */
public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
    private final List<ProtectedRegion> regions;

    public ApplicableRegionSet(Collection<ProtectedRegion> regions) {
        this.regions = new ArrayList<>(regions);
    }

    /** Whether the flag allows here: a region that denies wins, else one that allows, else the flag's default. */
    public boolean allows(StateFlag flag) {
        boolean allowed = flag.getDefault();
        for (ProtectedRegion region : regions) {
            StateFlag.State state = region.getFlag(flag);
            if (state == StateFlag.State.DENY)
                return false;
            if (state == StateFlag.State.ALLOW)
                allowed = true;
        }
        return allowed;
    }

    @Override
    public Iterator<ProtectedRegion> iterator() {
        return regions.iterator();
    }
}
