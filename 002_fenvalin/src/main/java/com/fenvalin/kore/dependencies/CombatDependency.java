/*
 * Common contract for combat-tag plugin adapters: asking whether a player is tagged, and clearing
 * that tag.
 */
package com.fenvalin.kore.dependencies;

import org.bukkit.entity.Player;

public abstract class CombatDependency extends SoftDependency {
    public CombatDependency(String pluginName) {
        super(pluginName);
    }

    public abstract boolean isInCombat(Player player);

    public abstract void untag(Player player);
}
