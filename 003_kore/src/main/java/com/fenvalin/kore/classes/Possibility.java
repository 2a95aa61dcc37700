package com.fenvalin.kore.classes;

/**
 * Who an active bard effect is given to.
 */
public enum Possibility {
    /**
     * The bard.
     */
    SELF,
    /**
     * The bard's allies (faction members and allied factions) around.
     */
    TEAM,
    /**
     * The players around who are not allies.
     */
    ENEMY
}
