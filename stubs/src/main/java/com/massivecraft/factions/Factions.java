// Stand-in for the FactionsUUID API (com.massivecraft.factions.Factions): all factions, in memory, with the three system factions.
package com.massivecraft.factions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Factions {
    static Factions instance = new Factions();

    private final Map<String, Faction> factions = new LinkedHashMap<>();
    private int nextId = 1;

    Factions() {
        factions.put("0", new Faction("0", "Wilderness"));
        factions.put("-1", new Faction("-1", "SafeZone"));
        factions.put("-2", new Faction("-2", "WarZone"));
    }

    public static Factions getInstance() {
        return instance;
    }

    public Faction getFactionById(String id) {
        return id == null ? null : factions.get(id);
    }

    /** @return the faction with the tag, ignoring case, or null */
    public Faction getByTag(String tag) {
        for (Faction faction : factions.values()) {
            if (faction.getTag().equalsIgnoreCase(tag))
                return faction;
        }
        return null;
    }

    public boolean isTagTaken(String tag) {
        return getByTag(tag) != null;
    }

    /** @return a new faction without members; its tag is its id until set */
    public Faction createFaction() {
        String id = String.valueOf(nextId++);
        Faction faction = new Faction(id, id);
        factions.put(id, faction);
        return faction;
    }

    public void removeFaction(String id) {
        factions.remove(id);
    }

    public ArrayList<Faction> getAllFactions() {
        return new ArrayList<>(factions.values());
    }

    public Faction getWilderness() {
        return factions.get("0");
    }

    public Faction getSafeZone() {
        return factions.get("-1");
    }

    public Faction getWarZone() {
        return factions.get("-2");
    }
}
