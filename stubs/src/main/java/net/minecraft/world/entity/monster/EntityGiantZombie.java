// Stand-in for Minecraft's giant (net.minecraft.world.entity.monster.EntityGiantZombie).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityCreature;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

/**
 * A bare creature; Minecraft's giant extends EntityMonster.
 */
public class EntityGiantZombie extends EntityCreature {
    public EntityGiantZombie(EntityTypes<?> type, World level) {
        super(type, level);
    }
}
