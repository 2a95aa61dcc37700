/*
 * Wraps an incoming block-dig packet and exposes its block position and its action as the
 * library's DigType.
 */
package com.fenvalin.v1_19_R3.packets;

import com.fenvalin.nms.packets.NMSInBlockDig;
import com.fenvalin.nms.struct.Position;

import net.minecraft.network.protocol.game.PacketPlayInBlockDig;

/**
 * Represents an in-block-dig packet.
 */
public class InBlockDigV1_19R3 implements NMSInBlockDig {
    private final PacketPlayInBlockDig packet;

    public InBlockDigV1_19R3(PacketPlayInBlockDig packet) {
        this.packet = packet;
    }

    @Override
    public Object getHandle() {
        return packet;
    }

    @Override
    public Position getPosition() {
        // Calls packet.a() once per coordinate, passing u(), v() and w() to Position in that
        // order.
        return new Position(packet.a().u(), packet.a().v(), packet.a().w());
    }

    @Override
    public DigType getDigType() {
        // Maps the packet's native action constant to a DigType; any constant not listed hits
        // default and yields null, which callers must handle.
        return switch (packet.d()) {
            case e -> DigType.DROP_ITEM;
            case d -> DigType.DROP_ALL;
            case f -> DigType.RELEASE;
            case c -> DigType.STOP;
            case b -> DigType.ABORT;
            case a -> DigType.START;
            case g -> DigType.SWAP_HANDS;
            default -> null;
        };
    }
}
