package com.fenvalin.kore.classes;

import org.bukkit.potion.PotionEffect;

/**
 * An effect a bard gives to allies around while holding an item.
 */
public class HoldAbility {
    private final PotionEffect potionEffect;
    private final boolean effectHolder;

    /**
     * @param potionEffect the effect given
     * @param effectHolder if the bard holding the item gets it too
     */
    public HoldAbility(PotionEffect potionEffect, boolean effectHolder) {
        this.potionEffect = potionEffect;
        this.effectHolder = effectHolder;
    }

    public PotionEffect getPotionEffect() {
        return potionEffect;
    }

    public boolean isEffectHolder() {
        return effectHolder;
    }
}
