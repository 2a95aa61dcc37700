package com.fenvalin.kore.util;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.potion.PotionEffectType;

/**
 * Potion effects under their current names, each with the name Bukkit gives its effect type.
 */
public enum XPotion {
    SPEED("SPEED"),
    SLOWNESS("SLOW"),
    HASTE("FAST_DIGGING"),
    MINING_FATIGUE("SLOW_DIGGING"),
    STRENGTH("INCREASE_DAMAGE"),
    INSTANT_HEALTH("HEAL"),
    INSTANT_DAMAGE("HARM"),
    JUMP_BOOST("JUMP"),
    NAUSEA("CONFUSION"),
    REGENERATION("REGENERATION"),
    RESISTANCE("DAMAGE_RESISTANCE"),
    FIRE_RESISTANCE("FIRE_RESISTANCE"),
    WATER_BREATHING("WATER_BREATHING"),
    INVISIBILITY("INVISIBILITY"),
    BLINDNESS("BLINDNESS"),
    NIGHT_VISION("NIGHT_VISION"),
    HUNGER("HUNGER"),
    WEAKNESS("WEAKNESS"),
    POISON("POISON"),
    WITHER("WITHER"),
    HEALTH_BOOST("HEALTH_BOOST"),
    ABSORPTION("ABSORPTION"),
    SATURATION("SATURATION"),
    GLOWING("GLOWING"),
    LEVITATION("LEVITATION"),
    LUCK("LUCK"),
    UNLUCK("UNLUCK"),
    SLOW_FALLING("SLOW_FALLING"),
    CONDUIT_POWER("CONDUIT_POWER"),
    DOLPHINS_GRACE("DOLPHINS_GRACE"),
    BAD_OMEN("BAD_OMEN"),
    HERO_OF_THE_VILLAGE("HERO_OF_THE_VILLAGE"),
    DARKNESS("DARKNESS");

    private final String bukkitName;

    XPotion(String bukkitName) {
        this.bukkitName = bukkitName;
    }

    /**
     * Finds a potion by its name or by its Bukkit name, in any case, with spaces or dashes for underscores.
     */
    public static Optional<XPotion> matchXPotion(String name) {
        if (name == null)
            return Optional.empty();

        String normal = name.trim().toUpperCase(Locale.ENGLISH).replace(' ', '_').replace('-', '_');
        for (XPotion potion : values()) {
            if (potion.name().equals(normal) || potion.bukkitName.equals(normal))
                return Optional.of(potion);
        }
        return Optional.empty();
    }

    /**
     * Finds the potion of a Bukkit effect type, null if there is none.
     */
    public static XPotion matchXPotion(PotionEffectType type) {
        return type == null ? null : matchXPotion(type.getName()).orElse(null);
    }

    public PotionEffectType getPotionEffectType() {
        return PotionEffectType.getByName(bukkitName);
    }
}
