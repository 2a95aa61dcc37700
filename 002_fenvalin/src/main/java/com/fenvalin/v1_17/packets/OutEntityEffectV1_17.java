package com.fenvalin.v1_17.packets;

import com.fenvalin.nms.packets.NMSOutEntityEffect;

import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;

/**
 * Represents the packet for adding an effect to an entity.
 */
public class OutEntityEffectV1_17 implements NMSOutEntityEffect {
    private final PacketPlayOutEntityEffect packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutEntityEffectV1_17(PacketPlayOutEntityEffect packet) {
        this.packet = packet;
    }
}
