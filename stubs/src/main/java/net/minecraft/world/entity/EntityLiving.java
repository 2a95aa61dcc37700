// Stand-in for Minecraft's living entity (net.minecraft.world.entity.EntityLiving): only the members the version adapters call.
package net.minecraft.world.entity;

import net.minecraft.world.level.World;

import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;

public class EntityLiving extends Entity {
    public EntityLiving(EntityTypes<?> type, World level) {
        super(type, level);
    }

    public EntityLiving(CraftEntity bukkitEntity) {
        super(bukkitEntity);
    }
}
