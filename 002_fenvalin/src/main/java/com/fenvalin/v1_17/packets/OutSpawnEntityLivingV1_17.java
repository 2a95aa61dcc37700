/*
 * Holds a living-entity spawn packet so shared code can carry it through NMSOutSpawnEntityLiving
 * and get the raw packet back through getHandle.
 */
package com.fenvalin.v1_17.packets;

import com.fenvalin.nms.packets.NMSOutSpawnEntityLiving;

import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;

/**
 * A NMS packet which spawns a mob entity.
 */
public class OutSpawnEntityLivingV1_17 implements NMSOutSpawnEntityLiving {
    private final PacketPlayOutSpawnEntityLiving packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutSpawnEntityLivingV1_17(PacketPlayOutSpawnEntityLiving packet) {
        this.packet = packet;
    }
}
