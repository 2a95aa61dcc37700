package com.fenvalin.kore.util;

import net.objecthunter.exp4j.ExpressionBuilder;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Helpers for enchants and the potions they give.
 */
public class EnchantUtils {
    private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] ROMAN_NUMERALS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /**
     * Read a potion effect written as TYPE:AMPLIFIER or TYPE:AMPLIFIER:DURATION (in ticks),
     * like "SPEED:1" or "SLOW:5:100". Without a duration the effect lasts forever.
     *
     * @param serialized the potion effect.
     * @return the potion effect.
     * @throws IllegalArgumentException if the text is not a potion effect.
     */
    public static PotionEffect deserializePotion(String serialized) {
        if (serialized == null)
            throw new IllegalArgumentException("No potion effect given");

        String[] parts = serialized.trim().split(":");
        PotionEffectType type = PotionEffectType.getByName(parts[0].trim().toUpperCase());
        if (type == null || parts.length > 3)
            throw new IllegalArgumentException("Invalid potion effect: " + serialized);

        try {
            int amplifier = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            int duration = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : Integer.MAX_VALUE;
            return new PotionEffect(type, duration, amplifier);
        } catch (NumberFormatException exc) {
            throw new IllegalArgumentException("Invalid potion effect: " + serialized, exc);
        }
    }

    /**
     * Work out an arithmetic expression, like "{LEVEL} * 2 + 1" once its placeholders are filled in.
     *
     * @param expression the expression.
     * @return its value.
     * @throws IllegalArgumentException if the text is not an expression.
     */
    public static double evaluate(String expression) {
        return new ExpressionBuilder(expression).build().evaluate();
    }

    /**
     * Write a number in roman numerals, as enchant levels are shown.
     *
     * @param number the number, from 1.
     * @return the roman numerals, or the number itself if it is below 1.
     */
    public static String toRomanNumerals(int number) {
        if (number < 1)
            return String.valueOf(number);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            while (number >= ROMAN_VALUES[i]) {
                builder.append(ROMAN_NUMERALS[i]);
                number -= ROMAN_VALUES[i];
            }
        }
        return builder.toString();
    }
}
