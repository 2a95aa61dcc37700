package com.fenvalin.kore.event;

import com.fenvalin.kore.feature.RaidingOutpostFeature;

import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when a reward of the raiding outpost becomes claimable for its owner (/routpost claim). Listeners may change
 * the list of commands that is stored.
 */
public class RaidingOutpostAddClaimEvent extends Event {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final List<String> claimCommands;
    private final RaidingOutpostFeature feature;

    public RaidingOutpostAddClaimEvent(List<String> claimCommands, RaidingOutpostFeature feature) {
        this.claimCommands = claimCommands;
        this.feature = feature;
    }

    /**
     * @return the commands the owner will be able to claim
     */
    public List<String> getClaimCommands() {
        return claimCommands;
    }

    public RaidingOutpostFeature getFeature() {
        return feature;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }
}
