// Stand-in for the MassiveCore Factions API (com.massivecraft.factions.event.EventFactionsChunksChange): fired before chunks change owner.
package com.massivecraft.factions.event;

import com.massivecraft.factions.entity.BoardColl;
import com.massivecraft.factions.entity.Faction;
import com.massivecraft.factions.entity.MPlayer;
import com.massivecraft.massivecore.ps.PS;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EventFactionsChunksChange extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final MPlayer mPlayer;
    private final Faction newFaction;
    private final Map<PS, EventFactionsChunkChangeType> chunkType = new HashMap<>();
    private boolean cancelled;

    /**
     * @param mPlayer    the player who changes the chunks
     * @param chunks     the chunks
     * @param newFaction the faction that gets them
     */
    public EventFactionsChunksChange(MPlayer mPlayer, Set<PS> chunks, Faction newFaction) {
        this.mPlayer = mPlayer;
        this.newFaction = newFaction;
        for (PS chunk : chunks) {
            Faction old = BoardColl.get().getFactionAt(chunk);
            chunkType.put(chunk, old == newFaction ? EventFactionsChunkChangeType.NONE
                    : newFaction.isNone() ? EventFactionsChunkChangeType.SELL
                    : old.isNone() ? EventFactionsChunkChangeType.BUY
                    : mPlayer.getFaction() == newFaction ? EventFactionsChunkChangeType.CONQUER
                    : EventFactionsChunkChangeType.PILLAGE);
        }
    }

    public MPlayer getMPlayer() {
        return mPlayer;
    }

    public Faction getNewFaction() {
        return newFaction;
    }

    /** @return how each chunk changes */
    public Map<PS, EventFactionsChunkChangeType> getChunkType() {
        return chunkType;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
