package com.fenvalin.kore.event;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

@Getter @Setter
public class ExplosiveRodUseEvent extends PlayerEvent implements Cancellable {
    /**
     * Bukkit class used to store all listeners to this class internally.
     */
    private static final HandlerList handlerList = new HandlerList();

    @Getter
    private boolean isCancelled = false;

    /**
     * Initialize the event.
     * @param who the player.
     */
    public ExplosiveRodUseEvent(Player who) {
        super(who);
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    /**
     * Required Bukkit event method to get all handlers.
     * @return all handlers in a HandlerList format.
     */
    public static HandlerList getHandlerList() {
        return handlerList;
    }

    @Override
    public void setCancelled(boolean b) {
        this.isCancelled = b;
    }
}
