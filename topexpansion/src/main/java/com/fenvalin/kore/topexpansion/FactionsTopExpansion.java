/*
 * Registers the factions top feature and its command when the expansion enables; disabling does
 * nothing.
 */
package com.fenvalin.kore.topexpansion;

import com.fenvalin.kore.expansion.FactionsKoreExpansion;
import com.fenvalin.kore.topexpansion.command.FactionsTopCommand;
import com.fenvalin.kore.topexpansion.feature.FactionsTopFeature;

/**
 * The main class for the factions top expansion
 */
public class FactionsTopExpansion extends FactionsKoreExpansion {
    @Override
    public void onEnable() {
        registerFeature(new FactionsTopFeature(getPlugin(), "factionstop", "Factions Top Feature", null, "Admin Commands"));
        // Must come after the feature registration, because the command looks the feature up by
        // the same name and casts it.
        registerCommand(new FactionsTopCommand(getPlugin(), "factionstop", (FactionsTopFeature) getFeature("factionstop")));
    }

    @Override
    public void onDisable() {

    }
}
