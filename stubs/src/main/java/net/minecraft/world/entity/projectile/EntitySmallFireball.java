// Stand-in for Minecraft's small fireball (net.minecraft.world.entity.projectile.EntitySmallFireball): only the members the version adapters call.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.MovingObjectPositionBlock;
import net.minecraft.world.phys.MovingObjectPositionEntity;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/**
 * Flies from its shooter at the given velocity (blocks a tick) until it hits a living entity other than its shooter
 * (within a block) or a solid block, or for 100 ticks; a hit calls the hit method, then the fireball is gone.
 */
public class EntitySmallFireball extends Entity {
    private final EntityLiving shooter;
    private int age;

    public EntitySmallFireball(World level, EntityLiving shooter, double x, double y, double z) {
        super(EntityTypes.of(EntityType.SMALL_FIREBALL), level);
        this.shooter = shooter;
        Vec3D from = shooter.de();
        b(from.c, from.d, from.e);
        f(new Vec3D(x, y, z));
    }

    /** 1.20 R3's name of the position. */
    public Vec3D dk() {
        return de();
    }

    public EntityLiving getShooter() {
        return shooter;
    }

    @Override
    public void l() {
        if (++age > 100) {
            ai();
            return;
        }
        Vec3D velocity = dj();
        Vec3D at = de().b(velocity.c, velocity.d, velocity.e);
        b(at.c, at.d, at.e);
        for (org.bukkit.entity.Entity near : H.getWorld().getNearbyEntities(getBukkitEntity().getLocation(), 1, 1, 1)) {
            if (near instanceof LivingEntity && near != shooter.getBukkitEntity() && !near.isDead()) {
                a(new MovingObjectPositionEntity(((org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity) near).getHandle()));
                ai();
                return;
            }
        }
        BlockPosition position = new BlockPosition((int) Math.floor(at.c), (int) Math.floor(at.d), (int) Math.floor(at.e));
        if (H.getWorld().getType(position.u(), position.v(), position.w()).isSolid()) {
            // Minecraft's small fireball can set fire beside the block it hits; this stub's block
            // hit does nothing.
            a(new MovingObjectPositionBlock(position));
            ai();
        }
    }

    /** Hit an entity: hurts it (5 damage). */
    protected void a(MovingObjectPositionEntity hit) {
        // Minecraft also sets the entity on fire; this stub only damages it.
        if (hit.a().getBukkitEntity() instanceof LivingEntity)
            ((LivingEntity) hit.a().getBukkitEntity()).damage(5, shooter.getBukkitEntity());
    }

    /** Hit a block. */
    protected void a(MovingObjectPositionBlock hit) {
    }
}
