/*
 * Holds a server spawn-entity packet behind the living-entity spawn interface; it wraps the same
 * packet class as OutSpawnEntityV1_19R2, differing only in interface.
 */
package com.fenvalin.v1_19_R2.packets;

import com.fenvalin.nms.packets.NMSOutSpawnEntityLiving;

import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

public class OutSpawnEntityLivingV1_19R2 implements NMSOutSpawnEntityLiving {
    private final PacketPlayOutSpawnEntity packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutSpawnEntityLivingV1_19R2(PacketPlayOutSpawnEntity packet) {
        this.packet = packet;
    }
}
