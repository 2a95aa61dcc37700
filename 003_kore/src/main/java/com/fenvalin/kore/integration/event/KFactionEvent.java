package com.fenvalin.kore.integration.event;

import org.bukkit.event.Event;

/**
 * Base of the events about a faction, fired by the Factions integration.
 * Each subclass supplies its own HandlerList.
 */
public abstract class KFactionEvent extends Event {
    private final String faction;

    /**
     * @param faction id of the faction the event is about
     */
    public KFactionEvent(String faction) {
        this.faction = faction;
    }

    /**
     * @return the id of the faction
     */
    public String getFaction() {
        return faction;
    }
}
