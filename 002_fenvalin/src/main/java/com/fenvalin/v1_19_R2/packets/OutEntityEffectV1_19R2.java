/*
 * Holds a server entity-effect packet and returns it untyped through getHandle, so the
 * version-neutral interface needs no reference to the server class.
 */
package com.fenvalin.v1_19_R2.packets;

import com.fenvalin.nms.packets.NMSOutEntityEffect;

import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;

public class OutEntityEffectV1_19R2 implements NMSOutEntityEffect {
    private final PacketPlayOutEntityEffect packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutEntityEffectV1_19R2(PacketPlayOutEntityEffect packet) {
        this.packet = packet;
    }
}
