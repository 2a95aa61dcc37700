// Stand-in for Minecraft's creature (net.minecraft.world.entity.EntityCreature): only the members the version adapters call.
package net.minecraft.world.entity;

import net.minecraft.world.level.World;

import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;

public class EntityCreature extends EntityInsentient {
    public EntityCreature(EntityTypes<?> type, World level) {
        super(type, level);
    }

    public EntityCreature(CraftEntity bukkitEntity) {
        super(bukkitEntity);
    }
}
