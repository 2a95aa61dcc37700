package com.fenvalin.kore.object;

import java.util.Random;

/**
 * A range of whole numbers that the loot of a stacked entity is drawn from, per material.
 */
public class RandIntRange {
    private static final Random random = new Random();
    private final int min, max;

    /**
     * @param range "2" or "0-2", as the loot tables in the config write it
     */
    public RandIntRange(String range) {
        String[] bounds = range.split("-");
        min = Integer.parseInt(bounds[0].trim());
        max = Integer.parseInt(bounds[bounds.length - 1].trim());
    }

    /**
     * Draws an amount from the range; looting adds up to its level.
     */
    public int draw(int lootingLevel) {
        return min + random.nextInt(max - min + lootingLevel + 1);
    }
}
