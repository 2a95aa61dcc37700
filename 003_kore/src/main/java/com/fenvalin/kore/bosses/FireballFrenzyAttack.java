/*
 * Schedules toBeShot delayed tasks, three ticks apart, each aiming one small fireball from one
 * block above the boss at a randomly chosen player within 25 blocks. The fireball is spawned with
 * the boss as its shooter. Its impact handler reads the outer damage field to hurt players near
 * the impact point.
 */
package com.fenvalin.kore.bosses;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.minecraft.server.v1_8_R3.EntityLiving;
import net.minecraft.server.v1_8_R3.EntitySmallFireball;
import net.minecraft.server.v1_8_R3.MovingObjectPosition;
import net.minecraft.server.v1_8_R3.WorldServer;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * A boss will shoot {@code toBeShot} small fireballs, one every few ticks, at random nearby players.
 */
public class FireballFrenzyAttack extends Attack{
    private int toBeShot;
    private double damage;

    public FireballFrenzyAttack(int chance, Config config, Boss boss, AttackType attackType, int toBeShot, double damage) {
        super(chance, config, boss, attackType);
        this.damage = damage;
        this.toBeShot = toBeShot;
    }

    @Override
    public void doAttack() {
        // Task i runs after i*3 ticks, so toBeShot of 4 fires at ticks 0, 3, 6 and 9, and zero or
        // less schedules nothing.
        for (int i = 0; i < toBeShot; i++)
            new BukkitRunnable() {
                @Override
                public void run() {
                    Location loc = getBoss().getBaseEntity().getLocation().clone().add(0, 1, 0);
                    loc.getWorld().playSound(loc, Sound.GHAST_FIREBALL, 1, 1);
                    ThreadLocalRandom current = ThreadLocalRandom.current();
                    // Targets are picked again in each task, so successive shots may chase
                    // different players.
                    List<Entity> nearbyEntities = new ArrayList<>(loc.getWorld().getNearbyEntities(loc, 25, 25, 25))
                            .stream().filter(e -> e instanceof Player).collect(Collectors.toList());
                    // The sound has already played, so a shot with no player in range is only
                    // heard and is not retried.
                    if (nearbyEntities.size() == 0) return;
                    Entity chasedPlayer = nearbyEntities.get(current.nextInt(nearbyEntities.size()));
                    Location chasedLocation = chasedPlayer.getLocation().add(0, 1.8, 0);
                    double d0 = Math.abs(loc.getX() - chasedLocation.getX());
                    double d1 = Math.abs(loc.getY() - chasedLocation.getY());
                    double d2 = Math.abs(loc.getZ() - chasedLocation.getZ());
                    // Dividing each offset by 1.2 times the largest axis distance caps the largest
                    // velocity component near 0.83: offsets (10, 2, -5) give d3 = 12 and velocity
                    // (0.83, 0.17, -0.42).
                    double d3 = Math.max(d0, Math.max(d1, d2)) * 1.2;
                    // Zero only when the target point equals the launch point, which would
                    // otherwise divide by zero.
                    if (d3 == 0)
                        return;
                    double d4 = (chasedLocation.getX() - loc.getX()) / d3;
                    double d5 = (chasedLocation.getY() - loc.getY()) / d3;
                    double d6 = (chasedLocation.getZ() - loc.getZ()) / d3;
                    // Gaussian noise with standard deviation 0.1 on each axis spreads the shots
                    // around the aim.
                    Vector vector = new Vector(d4 + current.nextGaussian() * 0.1, d5 + current.nextGaussian() * 0.1, d6 + current.nextGaussian() * 0.1);
                    WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();
                    EntityLiving handle = ((CraftLivingEntity) getBoss().getBaseEntity()).getHandle();
                    EntitySmallFireball entitySmallFireball = new EntitySmallFireball(world, handle, vector.getX(), vector.getY(), vector.getZ()) {
                        // Runs with the hit result on the server side only.
                        protected void a(MovingObjectPosition movingobjectposition) {
                            if (!this.world.isClientSide) {
                                if (movingobjectposition.entity != null) {
                                    // Hitting the boss returns before die, so the fireball keeps
                                    // flying instead of exploding on its own shooter.
                                    if (movingobjectposition.entity.getId() == handle.getId()) {
                                        return;
                                    }
                                }
                                Location explosionAt = new Location(world.getWorld(), locX, locY, locZ);
                                explosionAt.getWorld().playEffect(explosionAt, Effect.EXPLOSION_HUGE, 1);
                                // Only players within a 3-block box are damaged, each by the full
                                // amount regardless of distance.
                                List<Entity> nearbyEntities = new ArrayList<>(explosionAt.getWorld().getNearbyEntities(explosionAt, 3, 3, 3));
                                for (Entity entity : nearbyEntities.stream().filter(e -> e instanceof Player).collect(Collectors.toList()))
                                    ((LivingEntity)entity).damage(FireballFrenzyAttack.this.damage);
                                // Removing the fireball after the first impact applies its damage
                                // once.
                                this.die();
                            }
                        }
                    };
                    world.addEntity(entitySmallFireball);
                }
            }.runTaskLater(FactionsKore.get(), i * 3);
    }
}
