/*
 * Adapts CombatTagPlus, whose tag manager keys combat tags by player UUID rather than by Player
 * object.
 */
package com.fenvalin.kore.dependencies;

import net.minelink.ctplus.CombatTagPlus;

import org.bukkit.entity.Player;

public class CombatTagPlusDependency extends CombatDependency {
    public CombatTagPlusDependency(String pluginName) {
        super(pluginName);
    }

    @Override
    public boolean isInCombat(Player player) {
        if (!isOn())
            return false;

        return getProvidingPlugin().getTagManager().isTagged(player.getUniqueId());
    }

    @Override
    public void untag(Player player) {
        if (!isOn())
            return;

        getProvidingPlugin().getTagManager().untag(player.getUniqueId());
    }

    @Override
    public CombatTagPlus getProvidingPlugin() {
        return (CombatTagPlus) super.getProvidingPlugin();
    }
}
