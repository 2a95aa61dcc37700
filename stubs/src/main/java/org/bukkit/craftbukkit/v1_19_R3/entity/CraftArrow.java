// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftArrow): an arrow shot by a living entity.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.projectiles.ProjectileSource;

public class CraftArrow extends CraftEntity implements Arrow {
    private final LivingEntity shooter;

    public CraftArrow(CraftServer server, LivingEntity shooter) {
        super(server, EntityType.ARROW, shooter.getEyeLocation());
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }
}
