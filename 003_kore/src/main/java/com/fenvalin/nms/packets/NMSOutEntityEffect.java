package com.fenvalin.nms.packets;

/**
 * The packet that adds or removes a potion effect of an entity.
 */
public interface NMSOutEntityEffect extends NMSPacket {
}
