// Stand-in for Minecraft's mob (net.minecraft.world.entity.EntityInsentient): only the members the version adapters call.
package net.minecraft.world.entity;

import net.minecraft.world.level.World;

import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;

public class EntityInsentient extends EntityLiving {
    /** Whether the mob thinks and moves on its own (false: it stands still, as from a stacker's spawner). */
    public boolean aware = true;
    /** Whether the mob stays when no player is near. */
    public boolean persist;

    public EntityInsentient(EntityTypes<?> type, World level) {
        super(type, level);
    }

    public EntityInsentient(CraftEntity bukkitEntity) {
        super(bukkitEntity);
    }

    /** The stand-in world despawns no mob, so every mob is kept already. */
    public void setPersistenceRequired(boolean persistenceRequired) {
    }

    /** Whether the mob has room where it stands: no solid block where its body is. */
    public boolean a(World level) {
        return level.b(cD());
    }

    /** Whether the spawn rules of the mob allow it where it stands: on a block, inside the world's heights. */
    public boolean a(World level, EnumMobSpawn spawnType) {
        // The spawnType argument is ignored here; Minecraft's spawn rules also depend on it and on
        // each mob type.
        int y = dm();
        int x = (int) Math.floor(de().c);
        return y > level.v_() && y < level.ai() && level.getWorld().getType(x, y - 1, dq()).isSolid();
    }
}
