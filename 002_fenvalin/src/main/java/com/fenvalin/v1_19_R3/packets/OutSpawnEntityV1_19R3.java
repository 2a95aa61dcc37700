/*
 * Exposes an outgoing spawn-entity packet through getHandle so version-independent code can pass
 * it along without naming the native packet class.
 */
package com.fenvalin.v1_19_R3.packets;

import com.fenvalin.nms.packets.NMSOutSpawnEntity;

import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

/**
 * Implementation for {@link PacketPlayOutSpawnEntity}
 */
public class OutSpawnEntityV1_19R3 implements NMSOutSpawnEntity {
    private final PacketPlayOutSpawnEntity packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutSpawnEntityV1_19R3(PacketPlayOutSpawnEntity packet) {
        this.packet = packet;
    }
}
