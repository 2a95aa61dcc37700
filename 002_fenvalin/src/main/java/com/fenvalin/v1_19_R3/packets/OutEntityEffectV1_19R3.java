/*
 * Holds an outgoing entity-effect packet so version-independent code can reach it through
 * getHandle without naming this version's native type.
 */
package com.fenvalin.v1_19_R3.packets;

import com.fenvalin.nms.packets.NMSOutEntityEffect;

import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;

/**
 * Wrapper class for {@link PacketPlayOutEntityEffect}.
 */
public class OutEntityEffectV1_19R3 implements NMSOutEntityEffect {
    private final PacketPlayOutEntityEffect packet;

    @Override
    public Object getHandle() {
        return this.packet;
    }

    public OutEntityEffectV1_19R3(PacketPlayOutEntityEffect packet) {
        this.packet = packet;
    }
}
