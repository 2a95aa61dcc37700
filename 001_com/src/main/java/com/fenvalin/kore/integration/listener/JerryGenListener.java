package com.fenvalin.kore.integration.listener;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.integration.event.JerryGenEvent;

import net.vulcan.genbuckets.events.GenBucketPlaceEvent;
import net.vulcan.genbuckets.managers.BucketManager;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Converts the GenBucketPlaceEvent to a JerryGenEvent.
 */
public class JerryGenListener implements Listener {

    public JerryGenListener() {
        //Register the listener
        FactionsKore.get().getServer().getPluginManager().registerEvents(this, FactionsKore.get());
    }

    @EventHandler
    public void onPlace(GenBucketPlaceEvent e) {
        if (e.getBlock() == null)
            return;

        //Create the event, and call it
        JerryGenEvent event = new JerryGenEvent(e.getPlayer(), e.getBlock().getLocation(), e.getGen().getType() == BucketManager.Type.INFINITEBLOCK);
        Bukkit.getPluginManager().callEvent(event);

        //If this is cancelled, we should cancel this event.
        if (event.isCancelled())
            e.setCancelled(true);
    }
}
