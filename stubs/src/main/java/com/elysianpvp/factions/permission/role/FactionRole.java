// Stand-in for the Elysian Factions API (com.elysianpvp.factions.permission.role.FactionRole): the roles in a faction.
package com.elysianpvp.factions.permission.role;

public enum FactionRole {
    MEMBER, MOD, CO_LEADER, LEADER
}
