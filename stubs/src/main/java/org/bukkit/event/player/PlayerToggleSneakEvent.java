// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerToggleSneakEvent): a player starts or stops crouching.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerToggleSneakEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    /** Nothing in the plugin reads whether the player starts (sneaking) or stops crouching, so it isn't kept. */
    public PlayerToggleSneakEvent(Player player, boolean sneaking) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
