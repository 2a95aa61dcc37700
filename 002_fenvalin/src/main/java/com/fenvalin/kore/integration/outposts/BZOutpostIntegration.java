/*
 * Answers whether a faction controls an outpost by querying the plugin registered under the name
 * Outpost. That plugin is looked up once, when the package-private constructor runs.
 */
package com.fenvalin.kore.integration.outposts;

import com.benzimmer123.outpost.Outpost;
import com.benzimmer123.outpost.api.objects.OutpostArena;

import org.bukkit.Bukkit;

/**
 * Represents an integration with a hook of Outpost.
 */
public class BZOutpostIntegration implements OutpostHook {
    private final Outpost plugin;

    BZOutpostIntegration() {
        plugin = (Outpost) Bukkit.getPluginManager().getPlugin("Outpost");
    }

    @Override
    public boolean factionControlsOutpost(String outpostID, String faction) {
        OutpostArena theOutpost = plugin.getOutpostManager().getOutpostFromString(outpostID);
        if (theOutpost == null) {
            return false;
        }
        // An uncontrolled outpost is rejected first. Only a controlled one has its owner team ID
        // compared by equals with the faction string.
        if (!theOutpost.getController().isControlled()) {
            return false;
        }
        return theOutpost.getController().getOwnerTeamID().equals(faction);
    }
}
