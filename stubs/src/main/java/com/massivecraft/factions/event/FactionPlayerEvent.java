// Stand-in for the FactionsUUID API (com.massivecraft.factions.event.FactionPlayerEvent): base of the cancellable events about a faction and a player.
package com.massivecraft.factions.event;

import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.Faction;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class FactionPlayerEvent extends Event implements Cancellable {
    private final Faction faction;
    private final FPlayer fPlayer;
    private boolean cancelled;

    protected FactionPlayerEvent(Faction faction, FPlayer fPlayer) {
        this.faction = faction;
        this.fPlayer = fPlayer;
    }

    public Faction getFaction() {
        return faction;
    }

    /** @return the player who acts, or null */
    public FPlayer getfPlayer() {
        return fPlayer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
