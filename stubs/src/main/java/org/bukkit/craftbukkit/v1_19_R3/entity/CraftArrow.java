// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftArrow): an arrow shot by a living entity.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.projectiles.ProjectileSource;

public class CraftArrow extends CraftEntity implements Arrow {
    private ProjectileSource shooter;
    private int flightTicks;

    public CraftArrow(CraftServer server, LivingEntity shooter) {
        super(server, EntityType.ARROW, shooter.getEyeLocation());
        this.shooter = shooter;
    }

    /** An arrow spawned at a location, without a shooter yet. */
    public CraftArrow(CraftServer server, org.bukkit.Location location) {
        super(server, EntityType.ARROW, location);
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    /** A moving arrow flies (0.05 blocks a tick faster down each tick) until it reaches a solid block or 5 seconds pass; then it hits (hit event) and is gone. */
    @Override
    public void tick() {
        org.bukkit.util.Vector velocity = getVelocity();
        if (isDead() || velocity.getX() == 0 && velocity.getY() == 0 && velocity.getZ() == 0)
            return;
        org.bukkit.Location next = getLocation().add(velocity);
        setVelocity(velocity.setY(velocity.getY() - 0.05));
        if (!next.getBlock().getType().isSolid() && ++flightTicks < 100) {
            setPosition(next.getX(), next.getY(), next.getZ());
            return;
        }
        server.getPluginManager().callEvent(new org.bukkit.event.entity.ProjectileHitEvent(this));
        remove();
    }
}
