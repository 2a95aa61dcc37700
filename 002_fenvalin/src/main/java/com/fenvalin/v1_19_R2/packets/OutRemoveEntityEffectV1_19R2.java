/*
 * Holds a server remove-entity-effect packet behind the same interface as the add-effect wrapper,
 * so callers see both only as NMSOutEntityEffect handles.
 */
package com.fenvalin.v1_19_R2.packets;

import com.fenvalin.nms.packets.NMSOutEntityEffect;

import net.minecraft.network.protocol.game.PacketPlayOutRemoveEntityEffect;

public class OutRemoveEntityEffectV1_19R2 implements NMSOutEntityEffect {
    private final PacketPlayOutRemoveEntityEffect packet;

    @Override
    public Object getHandle() {
        return packet;
    }

    public OutRemoveEntityEffectV1_19R2(PacketPlayOutRemoveEntityEffect packet) {
        this.packet = packet;
    }
}
