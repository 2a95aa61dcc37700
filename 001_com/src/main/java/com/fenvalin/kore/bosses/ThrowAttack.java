/*
 * Launches every targetable, non-NPC player within 15 blocks of the boss straight upward at a
 * configured vertical speed, without dealing damage.
 */
package com.fenvalin.kore.bosses;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;

import java.util.stream.Collectors;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class ThrowAttack extends Attack
{
    private double velocity;
    public ThrowAttack(int chance, Config config, Boss boss, AttackType attackType, double velocity)
    {
        super(chance, config, boss, attackType);
        this.velocity = velocity;
    }

    @Override
    public void doAttack()
    {
        for(Entity entity : getBoss().getBaseEntity().getNearbyEntities(15, 15, 15).stream().filter(candidate -> !candidate.hasMetadata("NPC") && candidate instanceof Player).collect(Collectors.toList()))
        {
            Player player = (Player)entity;
            if(!FactionsKore.isPlayerTargetable(player))
                continue;
            // Only the Y component is overwritten; the player's current horizontal velocity is
            // kept.
            player.setVelocity(player.getVelocity().setY(velocity));
        }
    }
}
