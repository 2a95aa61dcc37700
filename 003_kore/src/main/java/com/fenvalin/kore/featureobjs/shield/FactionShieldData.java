package com.fenvalin.kore.featureobjs.shield;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.feature.ShieldFeature;
import com.fenvalin.kore.util.LongHash;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * The shield of one faction: the hour its daily shield begins and its core chunks.
 */
public class FactionShieldData {
    private final String factionId;
    //The hour (0-23) the shield begins, -1 while unset.
    private int hourBegin = -1;
    private World coreChunkWorld;
    private LongSet coreChunkCoordinates = new LongOpenHashSet();

    public FactionShieldData(String factionId) {
        this.factionId = factionId;
    }

    /**
     * Reads a faction's shield from its data config, named after the faction's id.
     *
     * @param config the data config.
     * @return the shield data of the faction.
     */
    public static FactionShieldData fromDataConfig(Config config) {
        FactionShieldData data = new FactionShieldData(config.getFileName());
        data.hourBegin = config.getInt("hour-begin", -1);
        data.coreChunkWorld = config.contains("world") ? Bukkit.getWorld(config.getString("world")) : null;
        for (String chunk : config.getStringList("core-chunks")) {
            String[] split = chunk.split(":");
            data.coreChunkCoordinates.add(LongHash.toLong(Integer.parseInt(split[0]), Integer.parseInt(split[1])));
        }
        return data;
    }

    /**
     * Writes this shield to the faction's data config and saves it.
     *
     * @param config the data config.
     */
    public void saveToConfig(Config config) {
        List<String> chunks = new ArrayList<>();
        for (long chunk : coreChunkCoordinates)
            chunks.add(LongHash.msw(chunk) + ":" + LongHash.lsw(chunk));

        config.set("hour-begin", hourBegin);
        config.set("world", coreChunkWorld == null ? null : coreChunkWorld.getName());
        config.set("core-chunks", chunks);
        config.saveConfig();
    }

    private static ShieldFeature getFeature() {
        return FactionsKore.get().getFeature(ShieldFeature.class);
    }

    public int getHourBegin() {
        return hourBegin;
    }

    public void setHourBegin(int hourBegin) {
        this.hourBegin = hourBegin;
    }

    /**
     * @return the hour the shield ends, the configured shield duration after it begins.
     */
    public int getHourEnd() {
        int end = hourBegin + getFeature().getMaxShieldDuration();
        return end < 24 ? end : end - 24;
    }

    /**
     * @return true once the faction picked its shield hours; with no shield duration configured, hours don't matter.
     */
    public boolean isTimeConfigured() {
        return getFeature().getMaxShieldDuration() <= 0 || hourBegin >= 0;
    }

    public boolean isRegionConfigured() {
        return coreChunkWorld != null && !coreChunkCoordinates.isEmpty();
    }

    public boolean isFullyConfigured() {
        return isTimeConfigured() && isRegionConfigured();
    }

    /**
     * @return true if the shield is fully configured and its hours are now.
     */
    public boolean isShieldActive() {
        if (!isFullyConfigured())
            return false;

        if (getFeature().getMaxShieldDuration() <= 0)
            return true;

        return getFeature().checkShield(new Integer[]{hourBegin, getHourEnd()});
    }

    /**
     * @param location the location to check.
     * @return true if the location is in the core chunks and the shield is active.
     */
    public boolean isShieldingLocation(Location location) {
        return location.getWorld() == coreChunkWorld
                && coreChunkCoordinates.contains(LongHash.toLong(location.getBlockX() >> 4, location.getBlockZ() >> 4))
                && isShieldActive();
    }

    public World getCoreChunkWorld() {
        return coreChunkWorld;
    }

    public LongSet getCoreChunkCoordinates() {
        return coreChunkCoordinates;
    }

    public void setCoreChunks(World world, LongSet coreChunks) {
        this.coreChunkWorld = world;
        this.coreChunkCoordinates = coreChunks;
    }
}
