/*
 * Holds an entity metadata packet so shared code can carry it through NMSOutEntityMetadata and get
 * the raw packet back through getHandle.
 */
package com.fenvalin.v1_17.packets;

import com.fenvalin.nms.packets.NMSOutEntityMetadata;

import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;

/**
 * Represents the packet for refreshing entity metadata.
 */
public class OutEntityMetadataV1_17 implements NMSOutEntityMetadata {
    private final PacketPlayOutEntityMetadata packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutEntityMetadataV1_17(PacketPlayOutEntityMetadata packet) {
        this.packet = packet;
    }
}
