package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;

/**
 * What happens when a faction's core chunks were set, or could not be.
 */
public abstract class SetChunksCallback implements ISetChunksCallback {
    private final String factionId;

    /**
     * @param factionId the faction whose core chunks are set
     */
    public SetChunksCallback(String factionId) {
        this.factionId = factionId;
    }

    /**
     * @return the tag of the faction whose core chunks are set
     */
    public String getFactionTag() {
        return FactionsKore.getIntegration().getTagFromId(factionId);
    }
}
