/*
 * Watches block-dig packets from players in envoy edit mode and removes the dug block's location
 * from that player's saved set. Each packet is turned into a world location. If the location is in
 * the set it is removed, and a scheduled task reports the new count.
 */
package com.fenvalin.kore.feature;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Set;

import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.PacketPlayInBlockDig;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

class EnvoyEditorDigListener extends PacketAdapter
{
    final EnvoyFeature feature;
    
    EnvoyEditorDigListener(final EnvoyFeature feature, final Plugin plugin, final ListenerPriority priority, final PacketType... array) {
        super(plugin, priority, array);
        this.feature = feature;
    }
    
    public void onPacketReceiving(final PacketEvent event) {
        // Players with no editor entry are ignored, so their digging goes through normally.
        if (isZero(this.feature.inEditor.containsKey(event.getPlayer().getUniqueId()) ? 1 : 0)) {
            return;
        }
        final BlockPosition blockPosition = ((PacketPlayInBlockDig)event.getPacket().getHandle()).a();
        // Bukkit's Location equality also compares yaw and pitch, so stored entries match only if
        // they hold the same world, whole block coordinates and zero rotation.
        final Location location = new Location(event.getPlayer().getWorld(), blockPosition.getX(), blockPosition.getY(), blockPosition.getZ());
        final Set<Location> locations = this.feature.inEditor.get(event.getPlayer().getUniqueId()).getLocations();
        if (isZero(locations.contains(location) ? 1 : 0)) {
            return;
        }
        locations.remove(location);
        "".length();
        // runTask moves the chat message onto the main server thread, since ProtocolLib may
        // deliver received packets on a network thread.
        new EnvoyFeature$4$1(this, event, locations).runTask(this.feature.getPlugin());
        "".length();
    }
    
    private static boolean isZero(final int n) {
        return n == 0;
    }
}
