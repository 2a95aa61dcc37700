// Stand-in for the FactionsUUID API (com.massivecraft.factions.Board): which faction owns each chunk, in memory.
package com.massivecraft.factions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Board {
    static Board instance = new Board();

    /**
     * Claims live only in this map and are lost on restart, unlike FactionsUUID, which saves its
     * board to disk.
     */
    private final Map<FLocation, String> flocationIds = new HashMap<>();

    public static Board getInstance() {
        return instance;
    }

    /** @return the id of the faction owning the chunk, the wilderness's if none */
    public String getIdAt(FLocation flocation) {
        return flocationIds.getOrDefault(flocation, Factions.getInstance().getWilderness().getId());
    }

    public Faction getFactionAt(FLocation flocation) {
        return Factions.getInstance().getFactionById(getIdAt(flocation));
    }

    public void setFactionAt(Faction faction, FLocation flocation) {
        if (faction.isWilderness())
            removeAt(flocation);
        else
            flocationIds.put(flocation, faction.getId());
    }

    public void removeAt(FLocation flocation) {
        flocationIds.remove(flocation);
    }

    public Set<FLocation> getAllClaims(Faction faction) {
        Set<FLocation> claims = new HashSet<>();
        flocationIds.forEach((flocation, id) -> {
            if (id.equals(faction.getId()))
                claims.add(flocation);
        });
        return claims;
    }

    public void unclaimAll(String factionId) {
        flocationIds.values().removeIf(factionId::equals);
    }
}
