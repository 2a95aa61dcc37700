// Stand-in for Minecraft's elder guardian (net.minecraft.world.entity.monster.EntityGuardianElder).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityCreature;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

/**
 * A bare creature; Minecraft's extends the guardian class.
 */
public class EntityGuardianElder extends EntityCreature {
    public EntityGuardianElder(EntityTypes<?> type, World level) {
        super(type, level);
    }
}
