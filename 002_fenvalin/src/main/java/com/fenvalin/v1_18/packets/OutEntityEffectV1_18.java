package com.fenvalin.v1_18.packets;

import com.fenvalin.nms.packets.NMSOutEntityEffect;

import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;

/**
 * Represents the packet for adding an effect to an entity.
 */
public class OutEntityEffectV1_18 implements NMSOutEntityEffect {
    private final PacketPlayOutEntityEffect packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutEntityEffectV1_18(PacketPlayOutEntityEffect packet) {
        this.packet = packet;
    }
}
