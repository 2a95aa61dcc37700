package com.fenvalin.nms.packets;

/**
 * The packet that spawns an entity.
 */
public interface NMSOutSpawnEntity extends NMSPacket {
}
