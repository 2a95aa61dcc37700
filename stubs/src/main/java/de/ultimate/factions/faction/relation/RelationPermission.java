// Stand-in for the UltimateFactions API (de.ultimate.factions.faction.relation.RelationPermission): what a relation may do.
package de.ultimate.factions.faction.relation;

public enum RelationPermission {
    BUILD
}
