// Stand-in for the UltimateFactions API (the kinds of relation between factions).
package de.ultimate.factions.faction.relation;

public enum RelationType {
    SELF, ALLY, TRUCE, NEUTRAL, ENEMY
}
