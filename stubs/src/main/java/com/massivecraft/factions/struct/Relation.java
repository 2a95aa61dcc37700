// Stand-in for the FactionsUUID API (com.massivecraft.factions.struct.Relation): relations, from the least friendly up.
package com.massivecraft.factions.struct;

public enum Relation {
    ENEMY, NEUTRAL, TRUCE, ALLY, MEMBER
}
