// Stand-in for the ProtocolLib API (com.comphenix.protocol.ProtocolManager): only the members FactionsKore calls.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;

public interface ProtocolManager {
    void addPacketListener(PacketAdapter listener);

    void removePacketListener(PacketAdapter listener);
}
