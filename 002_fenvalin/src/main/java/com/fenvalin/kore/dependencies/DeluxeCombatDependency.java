/*
 * Adapts DeluxeCombat through its static getAPI accessor rather than through the stored plugin
 * reference, which only drives the isOn gate.
 */
package com.fenvalin.kore.dependencies;

import nl.marido.deluxecombat.DeluxeCombat;

import org.bukkit.entity.Player;

public class DeluxeCombatDependency extends CombatDependency {
    public DeluxeCombatDependency(String pluginName) {
        super(pluginName);
    }

    @Override
    public boolean isInCombat(Player player) {
        if (!isOn())
            return false;

        return DeluxeCombat.getAPI().isInCombat(player);
    }

    @Override
    public void untag(Player player) {
        if (!isOn())
            return;

        DeluxeCombat.getAPI().untag(player);
    }

    @Override
    public DeluxeCombat getProvidingPlugin() {
        return DeluxeCombat.getInstance();
    }
}
