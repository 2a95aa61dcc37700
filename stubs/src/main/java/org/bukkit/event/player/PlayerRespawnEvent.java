// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerRespawnEvent): only the members FactionsKore calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    /**
     * This location is fixed here with no setter, while Bukkit's event lets listeners change it
     * through setRespawnLocation.
     */
    private final Location respawnLocation;

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public enum RespawnReason {
        DEATH, PLUGIN
    }
}
