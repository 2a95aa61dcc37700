/*
 * Holds an outgoing remove-entity-effect packet behind getHandle; it implements the same
 * NMSOutEntityEffect interface as the add-effect wrapper, so that interface alone does not tell
 * them apart.
 */
package com.fenvalin.v1_19_R3.packets;

import com.fenvalin.nms.packets.NMSOutEntityEffect;

import net.minecraft.network.protocol.game.PacketPlayOutRemoveEntityEffect;

/**
 * Wrapper class for {@link PacketPlayOutRemoveEntityEffect}.
 */
public class OutRemoveEntityEffectV1_19R3 implements NMSOutEntityEffect {
    private final PacketPlayOutRemoveEntityEffect packet;

    @Override
    public Object getHandle() {
        return this.packet;
    }

    public OutRemoveEntityEffectV1_19R3(PacketPlayOutRemoveEntityEffect packet) {
        this.packet = packet;
    }
}
