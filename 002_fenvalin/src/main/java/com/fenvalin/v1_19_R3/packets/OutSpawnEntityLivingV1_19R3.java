/*
 * Exposes an outgoing spawn-entity packet through getHandle for the living-entity spawn interface;
 * its native packet class is the same one OutSpawnEntityV1_19R3 wraps.
 */
package com.fenvalin.v1_19_R3.packets;

import com.fenvalin.nms.packets.NMSOutSpawnEntityLiving;

import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

/**
 * Represents {@link PacketPlayOutSpawnEntity}
 */
public class OutSpawnEntityLivingV1_19R3 implements NMSOutSpawnEntityLiving {
    private final PacketPlayOutSpawnEntity packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutSpawnEntityLivingV1_19R3(PacketPlayOutSpawnEntity packet) {
        this.packet = packet;
    }
}
