// Stand-in for the ProtocolLib API (com.comphenix.protocol.events.PacketEvent): only the members FactionsKore calls.
package com.comphenix.protocol.events;

import org.bukkit.entity.Player;

/**
 * A packet a player sent.
 */
public class PacketEvent {
    private final Player player;
    private final PacketContainer packet;

    public PacketEvent(Player player, PacketContainer packet) {
        this.player = player;
        this.packet = packet;
    }

    public Player getPlayer() {
        return player;
    }

    public PacketContainer getPacket() {
        return packet;
    }
}
