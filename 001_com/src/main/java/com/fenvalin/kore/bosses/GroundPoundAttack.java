/*
 * Knocks every targetable, non-NPC player within a 7.5-block box of the boss into the air and
 * damages them. Each player hears a stack of block-breaking sounds played at their own location.
 * The upward launch is applied before the damage.
 */
package com.fenvalin.kore.bosses;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.util.XSound;

import java.util.stream.Collectors;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class GroundPoundAttack extends Attack
{
    private double damage;
    public GroundPoundAttack(int chance, Config config, Boss boss, AttackType attackType, double damage)
    {
        super(chance, config, boss, attackType);
        this.damage = damage;
    }

    @Override
    public void doAttack()
    {
        // The stream keeps only real players without the "NPC" metadata; entities of any other
        // type never reach the cast below.
        for(Entity entity : getBoss().getBaseEntity().getNearbyEntities(7.5, 7.5, 7.5).stream().filter(candidate -> !candidate.hasMetadata("NPC") && candidate instanceof Player).collect(Collectors.toList()))
        {
            Player player = (Player)entity;
            if(!FactionsKore.isPlayerTargetable(player))
                continue;
            player.getWorld().playSound(player.getLocation(), XSound.BLOCK_GRAVEL_BREAK.parseSound(), 1, 1);
            player.getWorld().playSound(player.getLocation(), XSound.BLOCK_GRASS_BREAK.parseSound(), 1, 1);
            player.getWorld().playSound(player.getLocation(), XSound.BLOCK_SAND_BREAK.parseSound(), 1, 1);
            // The last two calls reuse the stone sound, once at double pitch and once at double
            // volume, to layer it.
            player.getWorld().playSound(player.getLocation(), XSound.BLOCK_STONE_BREAK.parseSound(), 1, 2);
            player.getWorld().playSound(player.getLocation(), XSound.BLOCK_STONE_BREAK.parseSound(), 2, 1);

            // Horizontal motion is kept and only the vertical component is replaced, so a running
            // player is thrown up while still moving.
            player.setVelocity(player.getVelocity().setY(1));
            player.damage(damage);
        }
    }
}
