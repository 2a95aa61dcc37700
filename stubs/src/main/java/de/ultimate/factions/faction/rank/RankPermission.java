// Stand-in for the UltimateFactions API (de.ultimate.factions.faction.rank.RankPermission): what a rank may do.
package de.ultimate.factions.faction.rank;

public enum RankPermission {
    BUILD
}
