// Stand-in for the Elysian Factions API (com.elysianpvp.factions.factory.factions.land.FactionLand): a claimed chunk.
package com.elysianpvp.factions.factory.factions.land;

import java.util.UUID;

public class FactionLand {
    private final UUID factionUniqueId;
    private final String world;
    private final int chunkX;
    private final int chunkZ;
    private final boolean warZone;

    public FactionLand(UUID uniqueId, UUID factionUniqueId, String world, int chunkX, int chunkZ, boolean warZone) {
        this.factionUniqueId = factionUniqueId;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.warZone = warZone;
    }

    public UUID getFactionUniqueId() {
        return factionUniqueId;
    }

    public String getWorld() {
        return world;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    boolean isWarZone() {
        return warZone;
    }
}
