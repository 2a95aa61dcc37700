package com.fenvalin.kore.topexpansion.object;

/**
 * Describes the types of change.
 */
public enum ClaimChangeType {
    /**
     * The two directions of a ClaimChangeAction.
     */
    CLAIM,
    UNCLAIM
}
