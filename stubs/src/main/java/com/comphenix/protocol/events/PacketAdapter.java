// Stand-in for the ProtocolLib plugin (com.comphenix.protocol.events.PacketAdapter): only the members FactionsKore calls.
package com.comphenix.protocol.events;

/**
 * Listens to the packets a plugin registers it for.
 */
public abstract class PacketAdapter {
}
