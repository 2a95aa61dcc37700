/*
 * Holds an entity spawn packet so shared code can carry it through NMSOutSpawnEntity and get the
 * raw packet back through getHandle.
 */
package com.fenvalin.v1_18.packets;

import com.fenvalin.nms.packets.NMSOutSpawnEntity;

import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

/**
 * A packet used for spawning an entity.
 */
public class OutSpawnEntityV1_18 implements NMSOutSpawnEntity {
    private final PacketPlayOutSpawnEntity packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutSpawnEntityV1_18(PacketPlayOutSpawnEntity packet) {
        this.packet = packet;
    }
}
