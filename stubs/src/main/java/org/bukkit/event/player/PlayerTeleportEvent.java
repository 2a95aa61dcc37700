// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerTeleportEvent): only the members FactionsKore calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList handlers = new HandlerList();
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    /**
     * Only five causes exist here; Bukkit also has others, such as NETHER_PORTAL and END_PORTAL.
     */
    public enum TeleportCause {
        ENDER_PEARL, COMMAND, PLUGIN, SPECTATE, UNKNOWN
    }
}
