/*
 * Boss attack that fires a burst of small fireballs at nearby players. doAttack schedules toBeShot
 * separate delayed tasks. Each task reads the boss's current position and picks a random
 * targetable player within 25 blocks. It then aims from one block above the boss toward a point
 * 1.8 blocks above the target's feet, adding random spread, and spawns a fireball that carries the
 * configured damage and "boss-fireball" metadata.
 */
package com.fenvalin.kore.bosses;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.util.XSound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class FireballFrenzyAttack extends Attack
{
    /**
     * Number of fireballs per attack; zero or a negative value schedules nothing.
     */
    private int toBeShot;
    private double damage;
    
    public FireballFrenzyAttack(int chance, Config config, Boss boss, AttackType attackType, int toBeShot, double damage)
    {
        super(chance, config, boss, attackType);
        this.damage = damage;
        this.toBeShot = toBeShot;
    }
    
    @Override public void doAttack()
    {
        // Shots are spaced z * 3 ticks apart, so with toBeShot 4 they run at ticks 0, 3, 6 and 9.
        // Position and target are chosen when each task runs, not when it is scheduled.
        for(int z = 0; z < toBeShot; z++)
        {
            new BukkitRunnable()
            {
                public void run()
                {
                    Location toSpawnAt = getBoss().getBaseEntity().getLocation().clone().add(0, 1, 0);
                    toSpawnAt.getWorld().playSound(toSpawnAt, XSound.ENTITY_GHAST_SHOOT.parseSound(), 1, 1);
                    ThreadLocalRandom random = ThreadLocalRandom.current();
                    List<Entity> entities = new ArrayList<>(toSpawnAt.getWorld().getNearbyEntities(toSpawnAt, 25, 25, 25)).stream()
                            .filter(candidate -> candidate instanceof Player && FactionsKore.isPlayerTargetable((Player) candidate))
                            .collect(Collectors.toList());

                    // With no targetable player in range only this shot is skipped; later
                    // scheduled shots still try again.
                    if (entities.size() == 0)
                        return;

                    Entity toShootAt = entities.get(random.nextInt(entities.size()));

                    Location location = toShootAt.getLocation().add(0, 1.8, 0);

                    //Direction towards the target, scaled by the largest axis difference, plus some spread.
                    double diffX = Math.abs(toSpawnAt.getX() - location.getX());
                    double diffY = Math.abs(toSpawnAt.getY() - location.getY());
                    double diffZ = Math.abs(toSpawnAt.getZ() - location.getZ());
                    // Dividing by 1.2 times the largest axis gap keeps each component within 1/1.2
                    // before spread. For example, gaps of (10, 2, -5) give max 12 and a velocity
                    // of about (0.83, 0.17, -0.42).
                    double max = Math.max(diffX, Math.max(diffY, diffZ)) * 1.2;

                    // A target exactly at the spawn point would mean dividing by zero, so that
                    // shot is dropped.
                    if (max == 0)
                        return;

                    double vX = (location.getX() - toSpawnAt.getX()) / max;
                    double vY = (location.getY() - toSpawnAt.getY()) / max;
                    double vZ = (location.getZ() - toSpawnAt.getZ()) / max;
                    // Each component gets independent Gaussian noise with a standard deviation of
                    // 0.1, so shots scatter around the aim line.
                    Vector vector = new Vector(vX + random.nextGaussian() * 0.1, vY + random.nextGaussian() * 0.1, vZ + random.nextGaussian() * 0.1);

                    SmallFireball fireball = NMS.getTheNMS().getMagicEntities().spawnBossFireball(toSpawnAt, (LivingEntity) getBoss().getBaseEntity(), vector, damage);
                    fireball.setMetadata("boss-fireball", new FixedMetadataValue(FactionsKore.get(), true));
                }
            }.runTaskLater(FactionsKore.get(), z * 3L);
        }
    }
}
