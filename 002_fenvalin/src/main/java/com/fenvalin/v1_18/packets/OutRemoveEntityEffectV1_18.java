package com.fenvalin.v1_18.packets;

import com.fenvalin.nms.packets.NMSOutEntityEffect;

import net.minecraft.network.protocol.game.PacketPlayOutRemoveEntityEffect;

/**
 * A NMS packet outbound which removes an effect from an entity.
 */
public class OutRemoveEntityEffectV1_18 implements NMSOutEntityEffect {
    private final PacketPlayOutRemoveEntityEffect packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutRemoveEntityEffectV1_18(PacketPlayOutRemoveEntityEffect packet) {
        this.packet = packet;
    }
}
