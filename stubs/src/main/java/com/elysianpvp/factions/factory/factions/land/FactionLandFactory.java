// Stand-in for the Elysian Factions API (its land factory, land repository and region factory): only the members FactionsKore calls.
package com.elysianpvp.factions.factory.factions.land;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FactionLandFactory {
    // Claimed chunks, by "world:x:z"
    private final Map<String, FactionLand> lands = new ConcurrentHashMap<>();

    private static String key(String world, int chunkX, int chunkZ) {
        return world + ":" + chunkX + ":" + chunkZ;
    }

    public void claimLandOneTask(List<ClaimLand> claims) {
        for (ClaimLand claim : claims)
            lands.put(key(claim.getLand().getWorld(), claim.getLand().getChunkX(), claim.getLand().getChunkZ()), claim.getLand());
    }

    public void unclaimLand(String world, int chunkX, int chunkZ) {
        lands.remove(key(world, chunkX, chunkZ));
    }

    public boolean isClaimedThere(String world, int chunkX, int chunkZ) {
        return lands.containsKey(key(world, chunkX, chunkZ));
    }

    public boolean isWarZoneThere(String world, int chunkX, int chunkZ) {
        FactionLand land = lands.get(key(world, chunkX, chunkZ));
        return land != null && land.isWarZone();
    }

    public Collection<FactionLand> findFactionLands() {
        return lands.values();
    }

    /** @return the land claimed at the chunk, or null */
    public FactionLand findFactionLandByChunk(String world, int chunkX, int chunkZ) {
        return lands.get(key(world, chunkX, chunkZ));
    }
}
