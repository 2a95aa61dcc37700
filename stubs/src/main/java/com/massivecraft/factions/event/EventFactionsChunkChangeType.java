// Stand-in for the MassiveCore Factions API (com.massivecraft.factions.event.EventFactionsChunkChangeType): how a chunk changes owner.
package com.massivecraft.factions.event;

public enum EventFactionsChunkChangeType {
    /** the owner stays */
    NONE,
    /** a faction claims wilderness */
    BUY,
    /** a faction gives its chunk back to the wilderness */
    SELL,
    /** a faction takes a chunk from another faction */
    CONQUER,
    /** a chunk is taken from a faction by a player of a third faction */
    PILLAGE
}
