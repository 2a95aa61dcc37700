/*
 * Turns each gen bucket placement that has a block into this plugin's own cancellable
 * JerryGenEvent at that block's location, and cancels the original placement when any listener
 * cancels the new event.
 */
package com.fenvalin.kore.integration.listener;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.integration.event.JerryGenEvent;

import net.vulcan.genbuckets.events.GenBucketPlaceEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class JerryGenListener implements Listener {
    public JerryGenListener() {
        // Registering in the constructor means creating an instance is enough to start receiving
        // placement events.
        FactionsKore.get().getServer().getPluginManager().registerEvents(this, FactionsKore.get());
    }

    @EventHandler
    public void onPlace(GenBucketPlaceEvent e) {
        if (e.getBlock() == null)
            return;

        JerryGenEvent event = new JerryGenEvent(e.getPlayer(), e.getBlock().getLocation());
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            e.setCancelled(true);
        }
    }
}
