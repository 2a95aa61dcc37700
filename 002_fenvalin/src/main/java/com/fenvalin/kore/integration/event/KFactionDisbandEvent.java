/*
 * Bukkit event carrying the ID of a disbanded faction, which goes to the parent event, and its
 * tag. The handler list is static, so every instance and the static accessor share one list.
 */
package com.fenvalin.kore.integration.event;

import org.bukkit.event.HandlerList;

public class KFactionDisbandEvent extends KFactionEvent {
    private final String factionTag;
    
    private static final HandlerList handlerList = new HandlerList();

    public KFactionDisbandEvent(String faction, String factionTag) {
        super(faction);
        this.factionTag = factionTag;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    /**
     * @return The faction tag of the faction that was disbanded
     */
    public String getFactionTag() {
        return factionTag;
    }
}
