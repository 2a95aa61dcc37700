package com.fenvalin.kore.object;

import org.bukkit.ChatColor;

/**
 * A relation between two factions, translated from the relation of the installed Factions plugin.
 * The constants are ordered by friendliness, from ENEMY up to MEMBER.
 */
public enum TranslatedRelation {
    ENEMY(ChatColor.RED),
    NEUTRAL(ChatColor.WHITE),
    TRUCE(ChatColor.DARK_PURPLE),
    ALLY(ChatColor.LIGHT_PURPLE),
    MEMBER(ChatColor.GREEN);

    private final ChatColor relationColor;

    TranslatedRelation(ChatColor relationColor) {
        this.relationColor = relationColor;
    }

    /**
     * @return the colour a faction with this relation is shown in
     */
    public ChatColor getRelationColor() {
        return relationColor;
    }

    /**
     * @param relation the relation to compare with
     * @return true if this relation is friendlier than the given one
     */
    public boolean isGreaterThan(TranslatedRelation relation) {
        return ordinal() > relation.ordinal();
    }

    /**
     * @param relation the relation to compare with
     * @return true if this relation is less friendly than the given one
     */
    public boolean isLessThan(TranslatedRelation relation) {
        return ordinal() < relation.ordinal();
    }

    /**
     * @param relation the relation to compare with
     * @return true if both relations are the same
     */
    public boolean isEqualTo(TranslatedRelation relation) {
        return this == relation;
    }
}
