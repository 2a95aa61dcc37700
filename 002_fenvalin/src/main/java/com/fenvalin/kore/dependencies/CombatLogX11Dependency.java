/*
 * Adapts the newer CombatLogX API under com.github.sirblobman, where the plugin is reached through
 * the CombatPlugin type and untag reasons live in a separate UntagReason type.
 */
package com.fenvalin.kore.dependencies;

import com.github.sirblobman.combatlogx.CombatPlugin;
import com.github.sirblobman.combatlogx.api.object.UntagReason;

import org.bukkit.entity.Player;

public class CombatLogX11Dependency extends CombatDependency {
    public CombatLogX11Dependency(String name) {
        super(name);
    }

    /**
     * When the dependency is off, this reports no combat, and the CombatLogX API is never called.
     */
    @Override
    public boolean isInCombat(Player player) {
        if (!isOn())
            return false;

        return getProvidingPlugin().getCombatManager().isInCombat(player);
    }

    @Override
    public void untag(Player player) {
        if (!isOn())
            return;

        // Clears the tag with the EXPIRE reason, matching the older adapter's choice.
        getProvidingPlugin().getCombatManager().untag(player, UntagReason.EXPIRE);
    }

    @Override
    public CombatPlugin getProvidingPlugin() {
        return (CombatPlugin) super.getProvidingPlugin();
    }
}
