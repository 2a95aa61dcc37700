// Stand-in for the UltimateFactions API (the chunks of its worlds): only the members FactionsKore calls.
package de.ultimate.factions.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public class Universe {
    // Chunks, by "world:x:z"
    private final Map<String, ChunkPosition> chunks = new ConcurrentHashMap<>();

    /** @return the chunk of the location */
    public ChunkPosition getChunkPosition(Location location) {
        String key = location.getWorld().getName() + ":" + (location.getBlockX() >> 4) + ":" + (location.getBlockZ() >> 4);
        return chunks.computeIfAbsent(key, k -> new ChunkPosition());
    }
}
