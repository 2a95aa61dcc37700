package com.fenvalin.kore.command.core;

/**
 * Holds the tooltip descriptions of a command.
 */
public class CommandInfo {
    private final String normalDescription;
    private final String adminDescription;

    /**
     *  Constructs info with both normal and admin descriptions.
     * @param normalDescription command description when used normally
     * @param adminDescription command description when used by admin
     */
    public CommandInfo(String normalDescription, String adminDescription) {
        this.normalDescription = normalDescription;
        this.adminDescription = adminDescription;
    }

    /**
     * Constructs info where both normal and admin descriptions are the same
     * @param normalDescription command description when used normally
     */
    public CommandInfo(String normalDescription) {
        this.adminDescription = normalDescription;
        this.normalDescription = normalDescription;
    }

    /**
     * Gets the normal tooltip description, used if the player is a normal, non-admin player.
     * @return tooltip description
     */
    public String getNormalDescription() {
        return normalDescription;
    }

    /**
     * Gets the admin tooltip description, used if the player is an admin.
     * @return tooltip description
     */
    public String getAdminDescription() {
        return adminDescription;
    }
}
