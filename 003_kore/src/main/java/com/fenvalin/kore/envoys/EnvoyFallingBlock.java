/*
 * Drives an envoy meteor block with its own per-tick physics in place of the vanilla falling-block
 * tick. On every tick it applies gravity and drag. On the server side it also removes itself when
 * it lands or has fallen for too long. Only an instance built with main set to true hands itself
 * to its Meteor's finish after landing.
 */
package com.fenvalin.kore.envoys;

import net.minecraft.server.v1_8_R3.Block;
import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.Blocks;
import net.minecraft.server.v1_8_R3.EntityFallingBlock;
import net.minecraft.server.v1_8_R3.IBlockData;
import net.minecraft.server.v1_8_R3.ItemStack;
import net.minecraft.server.v1_8_R3.Material;
import net.minecraft.server.v1_8_R3.World;

import org.bukkit.Location;

public class EnvoyFallingBlock extends EntityFallingBlock {
    /**
     * Kept because the tick reads the block's material and drop data from it.
     */
    private final IBlockData block;
    private final boolean main;
    private final Meteor meteor;

    public EnvoyFallingBlock(Location location, World world, double d0, double d1, double d2, IBlockData iblockdata, Meteor meteor, boolean main) {
        super(location, world, d0, d1, d2, iblockdata);
        this.block = iblockdata;
        this.meteor = meteor;
        this.main = main;
    }
    
    @Override
    public void die() {
        super.die();
    }

    // Per-tick update; the main block notifies its meteor once it lands.
    public void t_() {
        Block block = this.block.getBlock();

        // Block data of air is removed at once, with no movement.
        if (block.getMaterial() == Material.AIR) {
            this.die();
        } else {
            this.lastX = this.locX;
            this.lastY = this.locY;
            this.lastZ = this.locZ;

            // Gravity of about 0.04 is applied, then 2% drag. From rest, motY goes to -0.04 and
            // then to about -0.0392.
            this.motY -= 0.03999999910593033D;
            this.move(this.motX, this.motY, this.motZ);
            this.motX *= 0.9800000190734863D;
            this.motY *= 0.9800000190734863D;
            this.motZ *= 0.9800000190734863D;
            if (!this.world.isClientSide) {
                BlockPosition blockposition = new BlockPosition(this);

                // On the ground it slows sideways and bounces at half speed, then dies unless it
                // is inside a piston extension. finish runs only after die.
                if (this.onGround) {
                    this.motX *= 0.699999988079071D;
                    this.motZ *= 0.699999988079071D;
                    this.motY *= -0.5D;
                    if (world.getType(blockposition).getBlock() != Blocks.PISTON_EXTENSION) {
                        this.die();
                        if (main) this.meteor.finish(this);
                    }
                } else if (this.ticksLived > 100 && (blockposition.getY() < 1 || blockposition.getY() > 256) || this.ticksLived > 600) {
                    // An item drops only if dropItem is set and the doEntityDrops game rule is on.
                    if (this.dropItem && world.getGameRules().getBoolean("doEntityDrops")) {
                        this.a(new ItemStack(block, 1, block.getDropData(this.block)), 0.0F);
                    }

                    this.die();
                }
            }
        }
    }
}
