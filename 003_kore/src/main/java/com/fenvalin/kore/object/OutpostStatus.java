package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;

import org.bukkit.ChatColor;

/**
 * What is happening at an outpost; the names shown are read from the outpost config.
 */
public enum OutpostStatus {
    INACTIVE("&7Inactive"),
    CAPTURING("&eCapturing"),
    CONTROLLED("&aControlled"),
    CONTESTED("&6Contested"),
    FORTIFYING("&bFortifying"),
    UNDER_ATTACK("&cUnder Attack");

    private final String defaultName;
    private String name;

    OutpostStatus(String defaultName) {
        this.defaultName = defaultName;
        this.name = defaultName;
    }

    /**
     * Gets the name shown for this status, with its colour.
     *
     * @return the coloured name
     */
    public String getName() {
        return FactionsKore.c(name);
    }

    /**
     * Gets the name shown for this status, without colour.
     *
     * @return the plain name
     */
    public String getNoColorName() {
        return ChatColor.stripColor(getName());
    }

    /**
     * Loads the names shown from {@code feature.status-names.<STATUS>}; a status without one keeps its default.
     *
     * @param config the outpost config
     */
    public static void resetValues(Config config) {
        for (OutpostStatus status : values())
            status.name = config.getString("feature.status-names." + status.name(), status.defaultName);
    }
}
