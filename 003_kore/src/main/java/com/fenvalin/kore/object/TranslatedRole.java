package com.fenvalin.kore.object;

/**
 * A role inside a faction, translated from the role of the installed Factions plugin.
 * The value ranks the roles, from RECRUIT (1) up to ADMIN (5), the leader.
 */
public enum TranslatedRole {
    RECRUIT(1),
    NORMAL(2),
    MODERATOR(3),
    COLEADER(4),
    ADMIN(5);

    private final int value;

    TranslatedRole(int value) {
        this.value = value;
    }

    /**
     * @return the rank of this role, 1 to 5
     */
    public int getValue() {
        return value;
    }

    /**
     * @param value the rank of a role
     * @return the role with this rank, or null if there is none
     */
    public static TranslatedRole getByValue(int value) {
        for (TranslatedRole role : values()) {
            if (role.value == value)
                return role;
        }
        return null;
    }

    /**
     * @param role the role to compare with
     * @return true if this role ranks above the given one
     */
    public boolean isGreaterThan(TranslatedRole role) {
        return value > role.value;
    }

    /**
     * @param role the role to compare with
     * @return true if this role ranks the same as or above the given one
     */
    public boolean isGreaterThanOrEqualTo(TranslatedRole role) {
        return value >= role.value;
    }

    /**
     * @param role the role to compare with
     * @return true if this role ranks below the given one
     */
    public boolean isLessThan(TranslatedRole role) {
        return value < role.value;
    }

    /**
     * @param role the role to compare with
     * @return true if both roles are the same
     */
    public boolean isEqualTo(TranslatedRole role) {
        return this == role;
    }
}
