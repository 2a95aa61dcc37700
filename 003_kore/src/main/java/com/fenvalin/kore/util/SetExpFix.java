package com.fenvalin.kore.util;

import org.bukkit.entity.Player;

/**
 * Reads and sets the experience of a player as a total of points, from their level and progress
 * (the server's own total is not kept up to date when levels are spent).
 */
public class SetExpFix {
    /**
     * Set the experience of a player to a total of points.
     *
     * @param player the player.
     * @param exp    the total points, 0 or more.
     */
    public static void setTotalExperience(Player player, int exp) {
        if (exp < 0)
            throw new IllegalArgumentException("Experience is negative!");

        int level = 0;
        int left = exp;
        while (left >= getExpToNextLevel(level)) {
            left -= getExpToNextLevel(level);
            level++;
        }

        player.setLevel(level);
        player.setExp((float) left / getExpToNextLevel(level));
        player.setTotalExperience(exp);
    }

    /**
     * Get the experience of a player as a total of points.
     *
     * @param player the player.
     * @return the total points.
     */
    public static int getTotalExperience(Player player) {
        int level = player.getLevel();
        int exp = Math.round(getExpToNextLevel(level) * player.getExp());

        for (int i = 0; i < level; i++)
            exp += getExpToNextLevel(i);
        return exp;
    }

    /**
     * Get the points it takes to go from a level to the next.
     *
     * @param level the level.
     * @return the points.
     */
    private static int getExpToNextLevel(int level) {
        if (level >= 31)
            return 9 * level - 158;
        if (level >= 16)
            return 5 * level - 38;
        return 2 * level + 7;
    }
}
