package com.fenvalin.nms.packets;

/**
 * The packet that sends the metadata of an entity.
 */
public interface NMSOutEntityMetadata extends NMSPacket {
}
