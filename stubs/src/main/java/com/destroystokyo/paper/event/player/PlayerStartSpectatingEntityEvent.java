// Stand-in for the Paper API (com.destroystokyo.paper.event.player.PlayerStartSpectatingEntityEvent): only the members FactionsKore calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * A player in spectator mode starts to spectate an entity; cancelled, the player does not.
 */
public class PlayerStartSpectatingEntityEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Entity newSpectatorTarget;
    private boolean cancel;

    public PlayerStartSpectatingEntityEvent(Player player, Entity newSpectatorTarget) {
        super(player);
        this.newSpectatorTarget = newSpectatorTarget;
    }

    public Entity getNewSpectatorTarget() {
        return newSpectatorTarget;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
