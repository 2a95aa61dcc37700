/*
 * Holds a server entity-metadata packet and hands it back as a plain Object, keeping the
 * version-neutral interface free of server classes.
 */
package com.fenvalin.v1_19_R2.packets;

import com.fenvalin.nms.packets.NMSOutEntityMetadata;

import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;

public class OutEntityMetadataV1_19R2 implements NMSOutEntityMetadata {
    private final PacketPlayOutEntityMetadata packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutEntityMetadataV1_19R2(PacketPlayOutEntityMetadata packet) {
        this.packet = packet;
    }
}
