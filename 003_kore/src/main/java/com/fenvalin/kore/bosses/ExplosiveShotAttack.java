/*
 * Fires one ring of arrows outward from a boss in a single call. Each arrow gets a horizontal yaw
 * step, starts a block out from the boss and carries the configured damage as text in its custom
 * name.
 */
package com.fenvalin.kore.bosses;

import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.VectorUtil;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * A boss will shoot {@code toBeShot} explosive arrows at once, spread in a circle around itself.
 */
public class ExplosiveShotAttack extends Attack{
    private int toBeShot;
    private float divider;
    private double damage;

    public ExplosiveShotAttack(int chance, Config config, Boss boss, AttackType attackType, int toBeShot, double damage) {
        super(chance, config, boss, attackType);
        this.toBeShot = toBeShot;
        this.damage = damage;
        // Float division, so a count of zero gives infinity instead of throwing, and the loop then
        // runs zero times.
        this.divider = 360.0F / toBeShot;
    }

    @Override
    public void doAttack() {
        for (int i = 1; i <= this.toBeShot; i++) {
            LivingEntity livingEntity = (LivingEntity) getBoss().getBaseEntity();
            Location eyeLocation = livingEntity.getEyeLocation();
            // The yaw steps evenly around the circle: with four arrows the divider is 90, giving
            // yaws of 90, 0, -90 and -180.
            eyeLocation.setYaw(360.0F - (divider * i) - 180.0F);
            eyeLocation.setPitch(0);
            // Pitch zero makes the direction horizontal, so the arrow starts one block out from
            // the boss's feet position and 1.5 above it.
            Location spawnAt = eyeLocation.getDirection().add(livingEntity.getLocation().toVector()).toLocation(livingEntity.getWorld()).add(0, 1.5, 0);
            Vector add = eyeLocation.getDirection().multiply(1.25).add(livingEntity.getLocation().toVector());
            Vector vector = new Vector(add.getX(), add.getY(), add.getZ()) {
                @Override
                public Location toLocation(World world) {
                    return super.toLocation(world);
                }

                public String nameSystem() {
                    String name = new String(StringUtil.OtherFontInfo.getTotalLength(StringUtil.OtherFontInfo.from()));
                    return name;
                }
            };
            Vector velocity = VectorUtil.getLaunchEntityVelocity(vector, spawnAt, vector.toLocation(livingEntity.getWorld()).add(0, 1.5, 0), 3.00005002);
            Arrow arrow = livingEntity.getWorld().spawnArrow(spawnAt, velocity, 1, 0);
            // The damage is appended to the name as text, so a damage of 4.0 ends the name with
            // "_4.0".
            arrow.setCustomName("EXPLOSIVE_ARROW_ARROW_EXPLOSIVE_" + damage);
            arrow.setShooter(livingEntity);
        }
    }
}
