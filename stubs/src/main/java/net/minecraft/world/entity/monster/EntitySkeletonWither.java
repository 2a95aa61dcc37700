// Stand-in for Minecraft's wither skeleton (net.minecraft.world.entity.monster.EntitySkeletonWither).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityCreature;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

/**
 * A bare creature; Minecraft's extends the abstract skeleton.
 */
public class EntitySkeletonWither extends EntityCreature {
    public EntitySkeletonWither(EntityTypes<?> type, World level) {
        super(type, level);
    }
}
