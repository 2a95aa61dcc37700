/*
 * Adapts the older CombatLogX API under the com.SirBlobman package to the combat contract. It
 * reads and clears tags through the plugin's combat manager, reached by casting the plugin that
 * was looked up by name.
 */
package com.fenvalin.kore.dependencies;

import com.SirBlobman.combatlogx.CombatLogX;
import com.SirBlobman.combatlogx.api.event.PlayerUntagEvent;

import org.bukkit.entity.Player;

public class CombatLogX10Dependency extends CombatDependency {
    public CombatLogX10Dependency(String name) {
        super(name);
    }

    /**
     * When the dependency is off, this reports no combat, so callers need no separate presence
     * check.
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

        // Clears the tag, passing the library's EXPIRE untag reason.
        getProvidingPlugin().getCombatManager().untag(player, PlayerUntagEvent.UntagReason.EXPIRE);
    }

    @Override
    public CombatLogX getProvidingPlugin() {
        return (CombatLogX) super.getProvidingPlugin();
    }
}
