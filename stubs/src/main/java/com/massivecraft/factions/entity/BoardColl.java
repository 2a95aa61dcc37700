// Stand-in for the MassiveCore Factions API (com.massivecraft.factions.entity.BoardColl): which faction owns each chunk, in memory.
package com.massivecraft.factions.entity;

import com.massivecraft.massivecore.ps.PS;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class BoardColl {
    private static final BoardColl instance = new BoardColl();

    private final Map<PS, String> owners = new HashMap<>();

    public static BoardColl get() {
        return instance;
    }

    /** @return the faction owning the chunk, the wilderness if none */
    public Faction getFactionAt(PS ps) {
        Faction faction = FactionColl.get().get(owners.get(ps));
        return faction != null ? faction : FactionColl.get().getNone();
    }

    public void setFactionAt(PS ps, Faction faction) {
        if (faction.isNone())
            owners.remove(ps);
        else
            owners.put(ps, faction.getId());
    }

    public Set<PS> getChunks(Faction faction) {
        return owners.entrySet().stream().filter(entry -> entry.getValue().equals(faction.getId())).map(Map.Entry::getKey).collect(Collectors.toSet());
    }
}
