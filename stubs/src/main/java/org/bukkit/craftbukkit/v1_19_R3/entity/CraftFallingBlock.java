// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftFallingBlock): a falling block; the server's entity moves it.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import net.minecraft.world.entity.item.EntityFallingBlock;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;

public class CraftFallingBlock extends CraftEntity implements FallingBlock {
    /**
     * Kept here rather than on the server entity, which CraftBukkit sets instead.
     */
    private boolean dropItem = true;

    public CraftFallingBlock(CraftServer server, Location location) {
        super(server, EntityType.FALLING_BLOCK, location);
    }

    @Override
    public EntityFallingBlock getHandle() {
        return (EntityFallingBlock) super.getHandle();
    }

    @Override
    protected net.minecraft.world.entity.Entity createHandle() {
        return new EntityFallingBlock(this);
    }

    @Override
    public Material getMaterial() {
        return CraftMagicNumbers.getMaterial(getHandle().getBlockState().b());
    }

    @Override
    public boolean getDropItem() {
        return dropItem;
    }

    @Override
    public void setDropItem(boolean drop) {
        this.dropItem = drop;
    }

    @Override
    public void tick() {
        if (!isDead())
            getHandle().l();
    }
}
