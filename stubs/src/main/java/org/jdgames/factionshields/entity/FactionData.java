// Stand-in for the FactionShields API (org.jdgames.factionshields.entity.FactionData): only the members FactionsKore calls.
package org.jdgames.factionshields.entity;

import com.massivecraft.massivecore.ps.PS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FactionData {
    private final Set<PS> baseRegion = ConcurrentHashMap.newKeySet();
    private boolean shielded;

    /** @return the chunks of the faction's base region */
    public Set<PS> getBaseRegionPs() {
        return baseRegion;
    }

    public boolean isShielded() {
        return shielded;
    }
}
