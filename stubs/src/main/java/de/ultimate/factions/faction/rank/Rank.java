// Stand-in for the UltimateFactions API (de.ultimate.factions.faction.rank.Rank): the ranks in a faction.
package de.ultimate.factions.faction.rank;

public enum Rank {
    NEWBIE, MEMBER, LEADER
}
