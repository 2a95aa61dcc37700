// Stand-in for Minecraft's slime (net.minecraft.world.entity.monster.EntitySlime).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

import org.bukkit.entity.Slime;

public class EntitySlime extends EntityInsentient {
    public EntitySlime(EntityTypes<?> type, World level) {
        super(type, level);
    }

    /** Sets the size; with resetHealth, the health becomes the size's maximum. */
    public void a(int size, boolean resetHealth) {
        ((Slime) getBukkitEntity()).setSize(size);
    }
}
