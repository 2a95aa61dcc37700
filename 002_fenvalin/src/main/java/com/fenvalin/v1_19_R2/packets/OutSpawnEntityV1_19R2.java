/*
 * Holds a server spawn-entity packet and exposes it untyped through getHandle for code working
 * with the version-neutral spawn interface.
 */
package com.fenvalin.v1_19_R2.packets;

import com.fenvalin.nms.packets.NMSOutSpawnEntity;

import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

public class OutSpawnEntityV1_19R2 implements NMSOutSpawnEntity {
    private final PacketPlayOutSpawnEntity packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutSpawnEntityV1_19R2(PacketPlayOutSpawnEntity packet) {
        this.packet = packet;
    }
}
