package com.fenvalin.kore.integration.outposts;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Represents an integration with the Outpost plugin
 */
public interface OutpostHook {
    /**
     * Check whether a faction id controls an outpost, denoted by it's id
     *
     * @param outpostID  The outpost ID
     * @param factionID The faction id
     * @return true if the id controls the outpost
     */
    boolean factionControlsOutpost(String outpostID, String factionID);

    /**
     * Search for and locate the outpost hook. If none could be found, the default implementation is used instead.
     * @return the OutpostHook
     */
    static OutpostHook locateOutpostHook() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Outpost");
        if (plugin != null) {
            if (plugin.getDescription().getMain().equals("com.benzimmer123.outpost.Outpost")) {
                return new BZOutpostIntegration();
            } else if (plugin.getDescription().getMain().equals("kr.kieran.outpost.OutpostPlugin")) {
                return new KROutpostIntegration();
            }
        }
        return new KoreOutpostIntegration();
    }
}
