// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftSmallFireball): a small fireball in flight; the server's entity moves it.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import net.minecraft.world.entity.projectile.EntitySmallFireball;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.SmallFireball;
import org.bukkit.projectiles.ProjectileSource;

public class CraftSmallFireball extends CraftEntity implements SmallFireball {
    public CraftSmallFireball(CraftServer server, Location location) {
        super(server, EntityType.SMALL_FIREBALL, location);
    }

    @Override
    public ProjectileSource getShooter() {
        // one spawned through the Bukkit API has no shooter
        return getHandle() instanceof EntitySmallFireball
                ? (ProjectileSource) ((EntitySmallFireball) getHandle()).getShooter().getBukkitEntity() : null;
    }

    @Override
    public void tick() {
        if (!isDead())
            getHandle().l();
    }
}
