package com.fenvalin.nms.packets;

import com.fenvalin.nms.struct.Position;

/**
 * The packet a client sends when it digs a block.
 */
public interface NMSInBlockDig extends NMSPacket {
    /**
     * Get the position of the block.
     *
     * @return the position.
     */
    Position getPosition();

    /**
     * Get what the client does.
     *
     * @return the dig type.
     */
    DigType getDigType();

    enum DigType {
        START, STOP, ABORT, DROP_ALL, DROP_ITEM, RELEASE, SWAP_HANDS
    }
}
