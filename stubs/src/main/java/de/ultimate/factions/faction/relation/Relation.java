// Stand-in for the UltimateFactions API (de.ultimate.factions.faction.relation.Relation): a faction's relation to another.
package de.ultimate.factions.faction.relation;

import de.ultimate.factions.faction.Faction;

public class Relation {
    private final Faction faction;
    private final RelationType type;

    public Relation(Faction faction, RelationType type) {
        this.faction = faction;
        this.type = type;
    }

    /** @return the other faction */
    public Faction getFaction() {
        return faction;
    }

    public RelationType getType() {
        return type;
    }
}
