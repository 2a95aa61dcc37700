package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Koth;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fires when a player uses a koth flare to start a koth. Cancel it to keep the flare and the koth inactive.
 */
public class KothUseFlareEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Koth koth;
    private boolean cancelled;

    public KothUseFlareEvent(Player who, Koth koth) {
        super(who);
        this.koth = koth;
    }

    /**
     * @return The KoTH the flare starts.
     */
    public Koth getKoth() {
        return koth;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }
}
