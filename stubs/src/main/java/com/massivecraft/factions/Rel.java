// Stand-in for the MassiveCore Factions API (com.massivecraft.factions.Rel): the roles of members, then the relations to others, from the friendliest down.
package com.massivecraft.factions;

public enum Rel {
    LEADER, COLEADER, OFFICER, MEMBER, RECRUIT, ALLY, TRUCE, NEUTRAL, ENEMY
}
