/*
 * Runs on the main server thread after a dig removes an editor location, telling the digging
 * player how many locations remain.
 */
package com.fenvalin.kore.feature;

import com.comphenix.protocol.events.PacketEvent;
import com.fenvalin.kore.FactionsKore;

import java.util.Set;

import org.bukkit.scheduler.BukkitRunnable;

class EnvoyFeature$4$1 extends BukkitRunnable
{
    final PacketEvent event;
    final Set locations;
    final EnvoyEditorDigListener listener;
    
    EnvoyFeature$4$1(final EnvoyEditorDigListener listener, final PacketEvent event, final Set locations) {
        super();
        this.listener = listener;
        this.event = event;
        this.locations = locations;
    }
    
    @Override
    public void run() {
        // The size is read when the task runs, not when it was scheduled. A set of 5 with one
        // removed gives "4 locations".
        this.event.getPlayer().sendMessage(FactionsKore.c("&4&lMETEOR &7> &cYou've removed a location. There are now " + this.locations.size() + " locations."));
    }
}
