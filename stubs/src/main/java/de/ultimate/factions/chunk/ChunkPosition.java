// Stand-in for the UltimateFactions API (de.ultimate.factions.chunk.ChunkPosition): a chunk and the faction owning it.
package de.ultimate.factions.chunk;

import de.ultimate.factions.faction.Faction;

public class ChunkPosition {
    private Faction faction;

    /** @return the owner, or null in the wilderness */
    public Faction getFaction() {
        return faction;
    }

    public void setFaction(Faction faction) {
        this.faction = faction;
    }
}
