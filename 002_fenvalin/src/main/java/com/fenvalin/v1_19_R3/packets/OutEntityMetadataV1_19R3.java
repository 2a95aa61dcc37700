/*
 * Holds an outgoing entity-metadata packet so version-independent code can reach it through
 * getHandle without naming this version's native packet class.
 */
package com.fenvalin.v1_19_R3.packets;

import com.fenvalin.nms.packets.NMSOutEntityMetadata;

import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;

/**
 * Wrapper class for {@link PacketPlayOutEntityMetadata}.
 */
public class OutEntityMetadataV1_19R3 implements NMSOutEntityMetadata {
    private final PacketPlayOutEntityMetadata packet;

    @Override
    public Object getHandle() {
        return this.packet;
    }

    public OutEntityMetadataV1_19R3(PacketPlayOutEntityMetadata packet) {
        this.packet = packet;
    }
}
