// Stand-in for the MassiveCore API (com.massivecraft.massivecore.ps.PS): here only a chunk in a world.
package com.massivecraft.massivecore.ps;

import java.util.Objects;

import org.bukkit.Location;

public final class PS {
    private final String world;
    private final int chunkX;
    private final int chunkZ;

    private PS(String world, int chunkX, int chunkZ) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public static PS valueOf(String world, int chunkX, int chunkZ) {
        return new PS(world, chunkX, chunkZ);
    }

    /** @return the chunk of the location */
    public static PS valueOf(Location location) {
        // Gives the chunk at once, where MassiveCore's PS.valueOf(Location) keeps the location and
        // needs getChunk(true).
        return new PS(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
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

    @Override
    public boolean equals(Object o) {
        return o instanceof PS && ((PS) o).chunkX == chunkX && ((PS) o).chunkZ == chunkZ && ((PS) o).world.equals(world);
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, chunkX, chunkZ);
    }
}
