/*
 * Reads a dispenser's facing by looking the block up in the Bukkit world and mapping its BlockFace
 * to a Direction by name.
 */
package com.fenvalin.v1_19_R3.block;

import com.fenvalin.nms.block.NMSDispenser;
import com.fenvalin.nms.struct.Direction;
import com.fenvalin.nms.struct.Position;
import com.fenvalin.nms.world.NMSWorld;
import com.fenvalin.v1_19_R3.world.WorldV1_19R3;

import net.minecraft.world.level.block.Block;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/**
 * The dispenser block: its facing is read from the block's data.
 */
public class DispenserV1_19R3 extends BlockV1_19R3 implements NMSDispenser {
    public DispenserV1_19R3(Block block) {
        super(block);
    }

    @Override
    public Direction getFacing(Position position, NMSWorld world) {
        // The world must be a WorldV1_19R3, or the cast throws.
        BlockData data = ((WorldV1_19R3) world).getWorld().getBlockAt(position.getX(), position.getY(), position.getZ()).getBlockData();
        // Block data without a facing gives NORTH.
        if (!(data instanceof Directional))
            return Direction.NORTH;

        // This works because the six matching BlockFace names equal Direction's; any other face
        // name makes valueOf throw.
        return Direction.valueOf(((Directional) data).getFacing().name());
    }
}
