/*
 * Hits every nearby player at once, playing digging sounds at each one, throwing them upward and
 * dealing the configured damage.
 */
package com.fenvalin.kore.bosses;

import com.fenvalin.kore.config.Config;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * A boss will pound the ground, launching and damaging nearby players.
 */
public class GroundPoundAttack extends Attack{
    private double damage;
    public GroundPoundAttack(int chance, Config config,Boss boss, AttackType attackType, double damage) {
        super(chance, config, boss, attackType);
        this.damage = damage;
    }

    @Override
    public void doAttack() {
        // Entities carrying "NPC" metadata are left out, so only players within 7.5 blocks on each
        // axis are hit.
        List<Entity> nearbyEntities = getBoss().getBaseEntity().getNearbyEntities(7.5, 7.5, 7.5).stream().filter(e ->
                !e.hasMetadata("NPC") && e instanceof Player).collect(Collectors.toList());
        for (Entity entity : nearbyEntities) {
            Player p = (Player) entity;
            p.getWorld().playSound(p.getLocation(), Sound.DIG_GRAVEL, 1, 1);
            p.getWorld().playSound(p.getLocation(), Sound.DIG_GRASS, 1, 1);
            p.getWorld().playSound(p.getLocation(), Sound.DIG_SAND, 1, 1);
            p.getWorld().playSound(p.getLocation(), Sound.DIG_STONE, 1, 2);
            p.getWorld().playSound(p.getLocation(), Sound.DIG_STONE, 2, 1);
            // Only the vertical part is set to 1, so the player keeps the horizontal motion they
            // already had.
            p.setVelocity(p.getVelocity().setY(1));
            p.damage(damage);
        }
    }
}
