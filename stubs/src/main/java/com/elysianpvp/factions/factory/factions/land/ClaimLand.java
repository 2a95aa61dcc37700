// Stand-in for the Elysian Factions API (com.elysianpvp.factions.factory.factions.land.ClaimLand): a claim of a land.
package com.elysianpvp.factions.factory.factions.land;

import java.util.UUID;

public class ClaimLand {
    private final FactionLand land;

    public ClaimLand(UUID uniqueId, FactionLand land) {
        this.land = land;
    }

    FactionLand getLand() {
        return land;
    }
}
