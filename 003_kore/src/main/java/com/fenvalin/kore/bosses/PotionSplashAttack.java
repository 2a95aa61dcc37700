/*
 * Builds one splash potion from the config when the attack is made, then on each attack throws a
 * copy of it from the boss's eyes at every targetable player within 15 blocks. The constructor
 * must finish the template before doAttack runs, since every throw clones it. The thrown potions
 * carry metadata so that other code can tell them apart from other potions.
 */
package com.fenvalin.kore.bosses;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.kore.util.XMaterial;

import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.util.Vector;

/**
 * The boss throws a splash potion at every player near it. The potions are marked "non-boss", so that they don't
 * affect the boss or its minions.
 */
public class PotionSplashAttack extends Attack
{
    private final ItemStack potion;

    public PotionSplashAttack(int chance, Config config, Boss boss, AttackType attackType, String configPath)
    {
        super(chance, config, boss, attackType);
        potion = XMaterial.SPLASH_POTION.parseItem();
        PotionMeta meta = (PotionMeta) potion.getItemMeta();
        // Each string under (configPath).potions becomes one effect; passing true replaces an
        // effect of the same type added earlier, so a duplicated type keeps the last entry.
        for (String potionString : config.getStringList(configPath + ".potions"))
            meta.addCustomEffect(EnchantUtils.deserializePotion(potionString), true);
        potion.setItemMeta(meta);
    }

    @Override
    public void doAttack()
    {
        LivingEntity boss = (LivingEntity) getBoss().getBaseEntity();
        // The 15 block reach applies on each axis from the boss; entities with NPC metadata and
        // entities that are not players are dropped before the targetable check.
        for (Entity entity : boss.getNearbyEntities(15, 15, 15).stream().filter(candidate -> !candidate.hasMetadata("NPC") && candidate instanceof Player).collect(Collectors.toList()))
        {
            if (!FactionsKore.isPlayerTargetable((Player) entity))
                continue;

            Location from = boss.getEyeLocation();
            //Thrown so that it comes down on the player in 20 ticks (gravity 0.05 a tick).
            Vector velocity = entity.getLocation().toVector().subtract(from.toVector()).multiply(1 / 20D);
            velocity.setY(velocity.getY() + 0.5);

            ThrownPotion thrown = boss.getWorld().spawn(from, ThrownPotion.class);
            thrown.setItem(potion.clone());
            thrown.setShooter(boss);
            thrown.setVelocity(velocity);
            thrown.setMetadata("non-boss", new FixedMetadataValue(FactionsKore.get(), true));
        }
    }
}
