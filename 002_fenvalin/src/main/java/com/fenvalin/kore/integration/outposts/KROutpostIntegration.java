package com.fenvalin.kore.integration.outposts;

import kr.kieran.outpost.OutpostPlugin;

import org.bukkit.Bukkit;

/**
 * Represents an integration with the Outpost plugin, hooking into the KR version.
 */
public class KROutpostIntegration implements OutpostHook {
    private final OutpostPlugin plugin;

    KROutpostIntegration() {
        this.plugin = (OutpostPlugin) Bukkit.getPluginManager().getPlugin("Outpost");
    }

    @Override
    public boolean factionControlsOutpost(String outpostID, String faction) {
        if (plugin.getOutpost() == null) {
            return false;
        }
        // Null id == nobody, nobody is not equal to a faction id
        if (plugin.getOutpost().getOwnerId() == null) {
            return false;
        }
        return plugin.getOutpost().getOwnerId().equals(faction);
    }

}
