package com.fenvalin.kore.integration.shield;

/**
 * An interface for an integration with a plugin like FactionRaid.
 *
 */
public interface FactionRaidIntegration {
    /**
     * @param factionId The id of the faction.
     * @return If the faction is being raided.
     */
    boolean isBeingRaided(String factionId);
}
