// Stand-in for the FactionShields API (org.jdgames.factionshields.entity.FactionShieldData): only the members FactionsKore calls.
package org.jdgames.factionshields.entity;

import com.massivecraft.factions.Faction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FactionShieldData {
    private static final FactionShieldData instance = new FactionShieldData();
    // Shield data of the factions that set up a shield, by faction id
    private final Map<String, FactionData> factionData = new ConcurrentHashMap<>();

    public static FactionShieldData get() {
        return instance;
    }

    /** @return the shield data of the faction, or null if it has none */
    public FactionData getFactionDataForFaction(Faction faction) {
        return faction == null ? null : factionData.get(faction.getId());
    }
}
