// Stand-in for the ProtocolLib API (com.comphenix.protocol.PacketType): only the packet types FactionsKore listens to.
package com.comphenix.protocol;

import net.minecraft.network.protocol.game.PacketPlayInBlockDig;

/**
 * A kind of packet, by the server's packet class.
 */
public final class PacketType {
    private final Class<?> packetClass;

    private PacketType(Class<?> packetClass) {
        this.packetClass = packetClass;
    }

    public Class<?> getPacketClass() {
        return packetClass;
    }

    public static final class Play {
        public static final class Client {
            /** A player digs a block. */
            public static final PacketType BLOCK_DIG = new PacketType(PacketPlayInBlockDig.class);
        }
    }
}
