package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Koth;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when a koth is captured, before its rewards are handed out.
 */
public class KothCaptureEvent extends Event {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Koth koth;
    private final String factionTag;
    private final Player capper;
    private final List<Player> cappers;

    /**
     * @param koth the koth captured
     * @param factionTag the tag of the capturing faction, null when players capture
     * @param capper the player who captured, null if none of the faction was on the koth
     * @param cappers the players on the koth
     */
    public KothCaptureEvent(Koth koth, String factionTag, Player capper, List<Player> cappers) {
        this.koth = koth;
        this.factionTag = factionTag;
        this.capper = capper;
        this.cappers = cappers;
    }

    public Koth getKoth() {
        return koth;
    }

    public String getFactionTag() {
        return factionTag;
    }

    public Player getCapper() {
        return capper;
    }

    public List<Player> getCappers() {
        return cappers;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }
}
