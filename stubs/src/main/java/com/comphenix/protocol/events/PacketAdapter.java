// Stand-in for the ProtocolLib plugin (com.comphenix.protocol.events.PacketAdapter): only the members FactionsKore calls.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

/**
 * Listens to the packets a plugin registers it for.
 */
public abstract class PacketAdapter {
    private final Plugin plugin;
    private final ListenerPriority priority;
    private final PacketType[] types;

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        this.types = types;
    }

    /** A player sent a packet of one of the types. */
    public void onPacketReceiving(PacketEvent event) {
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public PacketType[] getReceivingTypes() {
        return types;
    }
}
