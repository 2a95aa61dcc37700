// Stand-in for the FactionsUUID API (com.massivecraft.factions.struct.Role): roles in a faction, from the lowest up.
package com.massivecraft.factions.struct;

public enum Role {
    RECRUIT("-"), NORMAL("+"), MODERATOR("*"), COLEADER("**"), ADMIN("***");

    private final String prefix;

    Role(String prefix) {
        this.prefix = prefix;
    }

    /** @return the mark shown before a member's name */
    public String getPrefix() {
        return prefix;
    }

    public boolean isAtLeast(Role role) {
        return ordinal() >= role.ordinal();
    }
}
