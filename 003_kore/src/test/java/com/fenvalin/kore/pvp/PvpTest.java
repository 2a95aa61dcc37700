package com.fenvalin.kore.pvp;

import com.fenvalin.kore.KoreServerTest;

import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * What the tests of the PvP jobs share.
 */
abstract class PvpTest extends KoreServerTest {

    /** The amplifier of the player's effect of the type, or -1 without one. */
    static int effect(String name, PotionEffectType type) {
        // Amplifier 0 is level I, so -1 marks that the player has no effect of the type.
        return player(name).getActivePotionEffects().stream().filter(effect -> effect.getType() == type)
                .mapToInt(PotionEffect::getAmplifier).findFirst().orElse(-1);
    }

    /** How many of the material the player has. */
    static int count(String name, String material) {
        int count = 0;
        // Empty slots are null. The material is matched by its enum name.
        for (ItemStack item : player(name).getInventory().getContents())
            if (item != null && item.getType().name().equals(material))
                count += item.getAmount();
        return count;
    }
}
