// Stand-in for the MassiveCore Factions API (com.massivecraft.factions.entity.FactionColl): all factions, in memory, with the three system factions.
package com.massivecraft.factions.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class FactionColl {
    private static final FactionColl instance = new FactionColl();

    private final Map<String, Faction> factions = new LinkedHashMap<>();

    private FactionColl() {
        factions.put("none", new Faction("none", "Wilderness"));
        factions.put("safezone", new Faction("safezone", "SafeZone"));
        factions.put("warzone", new Faction("warzone", "WarZone"));
    }

    public static FactionColl get() {
        return instance;
    }

    public Faction get(String id) {
        return id == null ? null : factions.get(id);
    }

    public Faction getByName(String name) {
        return factions.values().stream().filter(faction -> faction.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<Faction> getAll() {
        return new ArrayList<>(factions.values());
    }

    /** @return a new faction without members */
    public Faction create(String name) {
        Faction faction = new Faction(UUID.randomUUID().toString(), name);
        factions.put(faction.getId(), faction);
        return faction;
    }

    public Faction getNone() {
        return factions.get("none");
    }

    public Faction getSafezone() {
        return factions.get("safezone");
    }

    public Faction getWarzone() {
        return factions.get("warzone");
    }
}
