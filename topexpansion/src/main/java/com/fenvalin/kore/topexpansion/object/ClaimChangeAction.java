package com.fenvalin.kore.topexpansion.object;

import java.util.Objects;
import java.util.UUID;

/**
 * Represents a claim change action.
 */
public class ClaimChangeAction {
    /**
     * Each action gets its own random ID, so two actions with the same world, chunk, type and
     * faction are still distinct and a set keeps both.
     */
    private final UUID uuid = UUID.randomUUID();
    /** The world where this claim change action was executed. */
    private final String world;
    /** An array of (x, z) chunk coordinates. */
    private final Integer[] chunkCoordinates;
    /** The type of the claim change. */
    private final ClaimChangeType claimChangeType;
    /** The faction unique ID which the chunk was claimed for. */
    private final String faction;

    public ClaimChangeAction(String world, Integer[] chunkCoordinates, ClaimChangeType claimChangeType,
                             String faction) {
        this.world = world;
        // The array is stored as given, holding x at index 0 and z at index 1, so later changes by
        // the caller show through here.
        this.chunkCoordinates = chunkCoordinates;
        this.claimChangeType = claimChangeType;
        this.faction = faction;
    }

    /**
     * @return Where this claim change occurred.
     */
    public String getWorld() {
        return world;
    }

    /**
     * @return The coordinates of the chunk where this claim change occurred.
     */
    public Integer[] getChunkCoordinates() {
        return chunkCoordinates;
    }

    /**
     * @return The type of the claim change that occurred.
     */
    public ClaimChangeType getClaimChangeType() {
        return claimChangeType;
    }

    /**
     * @return The faction which the claim action was performed on.
     */
    public String getFaction() {
        return faction;
    }

    /**
     * Checks if two claim actions match each other.
     *
     * Every action gets its own random unique ID, so two actions are only
     * equal if they are the same action.
     *
     * @param o The object to compare.
     * @return true only if both actions share the same unique ID.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClaimChangeAction that = (ClaimChangeAction) o;
        return Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        // Uses only the random ID, matching equals.
        return uuid.hashCode();
    }
}
