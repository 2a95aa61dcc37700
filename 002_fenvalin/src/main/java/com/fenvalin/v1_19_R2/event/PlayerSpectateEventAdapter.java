/*
 * Re-fires Paper's start-spectating event as the plugin's own PlayerSpectateEvent and carries the
 * cancelled state in both directions.
 */
package com.fenvalin.v1_19_R2.event;

import com.destroystokyo.paper.event.player.PlayerStartSpectatingEntityEvent;
import com.fenvalin.nms.event.PlayerSpectateEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PlayerSpectateEventAdapter implements Listener {
    @EventHandler
    public void onStartSpectating(PlayerStartSpectatingEntityEvent event) {
        PlayerSpectateEvent spectateEvent = new PlayerSpectateEvent(event.getPlayer(), event.getNewSpectatorTarget());
        // Seeding the flag lets listeners see an earlier cancellation, and copying it back
        // afterwards lets them cancel or un-cancel the original event.
        spectateEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(spectateEvent);
        event.setCancelled(spectateEvent.isCancelled());
    }
}
