package com.fenvalin.nms.block;

import com.fenvalin.nms.struct.Direction;
import com.fenvalin.nms.struct.Position;
import com.fenvalin.nms.world.NMSWorld;

/**
 * The dispenser block.
 */
public interface NMSDispenser extends NMSBlock {
    /**
     * Get the direction a dispenser in a world faces.
     *
     * @param position the position of the dispenser.
     * @param world    the world.
     * @return the direction.
     */
    Direction getFacing(Position position, NMSWorld world);
}
