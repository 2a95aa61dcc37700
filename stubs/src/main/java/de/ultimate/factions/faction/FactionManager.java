// Stand-in for the UltimateFactions API (its faction manager): only the members FactionsKore calls.
package de.ultimate.factions.faction;

import de.ultimate.factions.chunk.Universe;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public class FactionManager {
    private final Map<UUID, Faction> factions = new ConcurrentHashMap<>();
    private final Universe universe = new Universe();

    public Collection<Faction> getFactions() {
        return factions.values();
    }

    /** @return the faction, or null */
    public Faction getFaction(UUID id) {
        return factions.get(id);
    }

    /** @return the faction of that name, or null */
    public Faction getFaction(String name) {
        return factions.values().stream().filter(faction -> faction.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** @return the faction owning the chunk of the location, or null */
    public Faction getFaction(Location location) {
        return universe.getChunkPosition(location).getFaction();
    }

    public Universe getUniverse() {
        return universe;
    }
}
