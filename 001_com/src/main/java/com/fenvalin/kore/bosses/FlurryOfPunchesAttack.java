/*
 * Spreads a boss attack over several hits against nearby players. doAttack schedules
 * numberOfPunches delayed tasks, two ticks apart. Each task damages and pushes away every
 * survival-mode, non-NPC, targetable player within 15 blocks of the boss. Each task checks on its
 * own that the boss entity is still valid and alive, so a boss that dies partway through stops
 * punching.
 */
package com.fenvalin.kore.bosses;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class FlurryOfPunchesAttack extends Attack
{
    private int numberOfPunches;
    private double damage;
    public FlurryOfPunchesAttack(int chance, Config config, Boss boss, AttackType attackType, int numberOfPunches, double damage)
    {
        super(chance, config, boss, attackType);
        this.numberOfPunches = numberOfPunches;
        this.damage = damage;
    }

    @Override
    public void doAttack()
    {
        for(int i = 0; i < numberOfPunches; i++) {
            new BukkitRunnable() {
                public void run() {
                    if (!getBoss().getBaseEntity().isValid() || getBoss().getBaseEntity().isDead())
                        return;
                    for (Entity entity : getBoss().getBaseEntity().getNearbyEntities(15, 15, 15)) {
                        if (!(entity instanceof Player))
                            continue;
                        Player player = (Player) entity;
                        if (player.hasMetadata("NPC"))
                            continue;
                        if (player.getGameMode() != GameMode.SURVIVAL)
                            continue;
                        if (!FactionsKore.isPlayerTargetable(player))
                            continue;
                        player.damage(damage);
                        // Clearing the invulnerability window lets the next punch, two ticks
                        // later, deal damage instead of being absorbed.
                        player.setNoDamageTicks(0);
                        // This is the vector from the player to the boss; multiplying it by -0.1
                        // reverses it. A player 10 blocks east of the boss gets 1 block/tick
                        // eastward, and Y is then forced to 0.2.
                        Vector launchPlayerTo = getBoss().getBaseEntity().getLocation().toVector().subtract(player.getLocation().toVector());
                        launchPlayerTo.setX(launchPlayerTo.getX()).setZ(launchPlayerTo.getZ());
                        player.setVelocity(launchPlayerTo.multiply(-0.1).setY(0.2));
                    }
                }
            }.runTaskLater(FactionsKore.get(), 2L * i);
        }
    }
}
