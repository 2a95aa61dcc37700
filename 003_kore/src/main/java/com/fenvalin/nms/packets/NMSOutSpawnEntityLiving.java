package com.fenvalin.nms.packets;

/**
 * The packet that spawns a living entity.
 */
public interface NMSOutSpawnEntityLiving extends NMSPacket {
}
