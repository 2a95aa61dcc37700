// Stand-in for the ProtocolLib API (com.comphenix.protocol.events.PacketContainer): only the members FactionsKore calls.
package com.comphenix.protocol.events;

/**
 * Holds one of the server's packets.
 */
public class PacketContainer {
    private final Object handle;

    public PacketContainer(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return handle;
    }
}
