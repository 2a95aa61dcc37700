package com.fenvalin.nms.packets;

import com.fenvalin.nms.NMSObject;

/**
 * A packet of the server's protocol.
 */
public interface NMSPacket extends NMSObject {
}
