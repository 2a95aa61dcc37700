/*
 * Adapts PvPManager by fetching a per-player PvPlayer wrapper for each combat query or untag.
 */
package com.fenvalin.kore.dependencies;

import me.NoChance.PvPManager.PvPlayer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PVPManagerDependency extends CombatDependency {
    public PVPManagerDependency(String pluginName) {
        super(pluginName);
    }

    @Override
    public boolean isInCombat(Player player) {
        return PvPlayer.get(player).isInCombat();
    }

    @Override
    public void untag(Player player) {
        PvPlayer.get(player).unTag();
    }

    @Override
    protected Plugin getProvidingPlugin() {
        return Bukkit.getPluginManager().getPlugin("PvPManager");
    }
}
