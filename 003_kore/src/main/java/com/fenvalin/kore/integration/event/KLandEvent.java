package com.fenvalin.kore.integration.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Base of the events about a claimed chunk, fired by the Factions integration.
 * Each subclass supplies its own HandlerList.
 */
public abstract class KLandEvent extends Event {
    private final String faction;
    private final String world;
    private final Integer[] location;
    private final Player claimer;

    /**
     * @param faction  id of the faction the land belongs to
     * @param world    name of the world of the chunk
     * @param location chunk coordinates {x, z}
     * @param claimer  player who changed the land, or null
     */
    public KLandEvent(String faction, String world, Integer[] location, Player claimer) {
        this.faction = faction;
        this.world = world;
        this.location = location;
        this.claimer = claimer;
    }

    public String getFaction() {
        return faction;
    }

    public String getWorld() {
        return world;
    }

    /**
     * @return the chunk coordinates {x, z}
     */
    public Integer[] getLocation() {
        return location;
    }

    public Player getClaimer() {
        return claimer;
    }

    /**
     * @return true if a player changed the land
     */
    public boolean hasClaimer() {
        return claimer != null;
    }
}
