package com.fenvalin.kore.topexpansion.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Represents an event that happens when a FTop ranking is
 * 'knocked' to a lower place. As in, a faction is replaced
 * by another.
 */
public class FTopKnockEvent extends Event {
    /**
     * Bukkit needs one static handler list per event class, shared by getHandlers and
     * getHandlerList.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();

    /** The faction who was knocked from the applicable position of the ranking.*/
    private final String knockedID;
    /** The faction who 'overtakes' the faction that was previously in the ranking. */
    private final String overtakingID;
    /** The position that the faction was knocked out of onto another position.
     * For example, if losingFaction was #5 and winningFaction is now the #5,
     * this value would be 5. */
    private final int knockPosition;

    /**
     * Both IDs are faction IDs. If the overtaking faction takes #5, knockPosition is 5.
     */
    public FTopKnockEvent(String knockedID, String overtakingID, int knockPosition) {
        this.knockedID = knockedID;
        this.overtakingID = overtakingID;
        this.knockPosition = knockPosition;
    }

    /**
     * Bukkit calls this static method when registering listeners, so it must return the same list
     * as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public int getKnockPosition() {
        return knockPosition;
    }

    public String getKnockedID() {
        return knockedID;
    }

    public String getOvertakingID() {
        return overtakingID;
    }
}
