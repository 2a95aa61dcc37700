// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerKickEvent): only the members FactionsKore calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    /**
     * Final, with no setReason and no leave message, unlike Bukkit, where both can be set.
     */
    private final String kickReason;
    private boolean cancel;

    public PlayerKickEvent(Player playerKicked, String kickReason) {
        super(playerKicked);
        this.kickReason = kickReason;
    }

    public String getReason() {
        return kickReason;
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
