// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftCreature): a mob of a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import net.minecraft.world.entity.EntityCreature;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Creature;
import org.bukkit.entity.EntityType;

public class CraftCreature extends CraftLivingEntity implements Creature {
    public CraftCreature(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }

    @Override
    public EntityCreature getHandle() {
        return (EntityCreature) super.getHandle();
    }

    @Override
    protected net.minecraft.world.entity.Entity createHandle() {
        return new EntityCreature(this);
    }

    private org.bukkit.entity.LivingEntity target;

    /**
     * Only stores the target in a field; CraftBukkit hands it to the mob's own targeting.
     */
    @Override
    public void setTarget(org.bukkit.entity.LivingEntity target) {
        this.target = target;
    }
}
