/*
 * Holds one player's running counters, per-entity-type kill tallies and play time. The constructor
 * seeds every counter from the given values and stamps the last-active time as now. The add
 * methods bump single counters, and tickTime adds one second per call unless the player has been
 * idle too long. setLastActiveMillis moves the activity stamp that tickTime measures idleness
 * against.
 */
package com.fenvalin.kore.object;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.EntityType;

/** Class for player stats */
public class PlayerStat {
    private int killed;
    private int died;
    private int killStreak;
    private int highestKillStreak;
    private int caneHarvested;
    private int spawnersPlaced;
    private int spawnersBroken;
    private int gens;
    /**
     * Wall-clock milliseconds of the last recorded activity; tickTime compares the current time
     * against it.
     */
    private long lastActiveMillis;
    private int totalSecondsPlayed;
    /**
     * Stored as the caller's own map without copying, so addEntityKill writes into that same
     * instance.
     */
    private Map<EntityType, Integer> entitiesKilled;
    private UUID player;
    private long afkAfterMillis;

    public PlayerStat(
            long afkAfterMinutes,
            UUID uuid,
            int gens,
            int killed,
            int died,
            int killStreak,
            int highestKillStreak,
            int caneHarvested,
            int spawnersPlaced,
            int spawnersBroken,
            int totalSecondsPlayed,
            Map<EntityType, Integer> entitiesKilled) {
        this.lastActiveMillis = System.currentTimeMillis();
        // Converts minutes to milliseconds, e.g. 5 becomes 300000; zero or a negative value turns
        // off the idle check in tickTime.
        this.afkAfterMillis = afkAfterMinutes * 60_000;
        this.killed = killed;
        this.died = died;
        this.killStreak = killStreak;
        this.highestKillStreak = highestKillStreak;
        this.caneHarvested = caneHarvested;
        this.spawnersPlaced = spawnersPlaced;
        this.spawnersBroken = spawnersBroken;
        this.totalSecondsPlayed = totalSecondsPlayed;
        this.gens = gens;
        this.entitiesKilled = entitiesKilled;
        this.player = uuid;
    }

    public void addGens() {
        gens++;
    }

    public void addCaneHarvested() {
        caneHarvested++;
    }

    public void addDied() {
        died++;
        // A death ends the current streak but leaves highestKillStreak untouched.
        killStreak = 0;
    }

    public void addKilled() {
        killed++;
        killStreak++;
        // E.g. with a highest streak of 4 and the streak rising from 4 to 5, the highest becomes
        // 5.
        if (highestKillStreak < killStreak) {
            highestKillStreak = killStreak;
        }
    }

    public void addSpawnersBroken() {
        spawnersBroken++;
    }

    public void addSpawnersPlaced() {
        spawnersPlaced++;
    }

    /**
     * Method called to get the sum total of entities killed.
     * @return the sum of the number of entities this player has killed.
     */
    public int getSumEntitiesKilled(){
        int accumulator = 0;
        // Adds up the per-type counts; an empty map gives 0.
        for (Integer i : getEntitiesKilled().values()){
            accumulator += i;
        }

        return accumulator;
    }

    public void addEntityKill(EntityType type) {
        // The first kill of a type stores 1, because the missing entry is read as 0.
        getEntitiesKilled().put(type, getEntitiesKilled().getOrDefault(type, 0) + 1);
    }

    public int getEntityKills(EntityType type) {
        return getEntitiesKilled().getOrDefault(type, 0);
    }

    public void tickTime() {
        // Not really AFK, but if they haven't interacted in a certain amount of time we don't record time.
        if (afkAfterMillis > 0 && System.currentTimeMillis() - lastActiveMillis > afkAfterMillis) {
            return;
        }

        totalSecondsPlayed++;
    }

    /**
     * Returns the same total as getTotalSecondsPlayed.
     */
    public int getTimeInSeconds() {
        return totalSecondsPlayed;
    }

    public int getSecondsPlayed() {
        // The four getters below split the total into clock parts, e.g. 90061 seconds gives 1 day,
        // 1 hour, 1 minute and 1 second.
        return totalSecondsPlayed % 60;
    }

    public int getMinutesPlayed() {
        return (totalSecondsPlayed / 60) % 60;
    }

    public int getHoursPlayed() {
        // The modulo keeps hours within 0 to 23, because whole days go to getDaysPlayed.
        return (totalSecondsPlayed / 3600) % 24;
    }

    public int getDaysPlayed() {
        return totalSecondsPlayed / 86400;
    }

    public int getKilled() {
        return killed;
    }

    public int getDied() {
        return died;
    }

    public int getKillStreak() {
        return killStreak;
    }

    public int getHighestKillStreak() {
        return highestKillStreak;
    }

    public int getCaneHarvested() {
        return caneHarvested;
    }

    public int getSpawnersPlaced() {
        return spawnersPlaced;
    }

    public int getSpawnersBroken() {
        return spawnersBroken;
    }

    public int getGens() {
        return gens;
    }

    public long getLastActiveMillis() {
        return lastActiveMillis;
    }

    public int getTotalSecondsPlayed() {
        return totalSecondsPlayed;
    }

    public Map<EntityType, Integer> getEntitiesKilled() {
        return entitiesKilled;
    }

    public UUID getPlayer() {
        return player;
    }

    public long getAfkAfterMillis() {
        return afkAfterMillis;
    }

    /**
     * Overwrites only the total; killStreak and highestKillStreak stay as they are.
     */
    public void setKilled(int killed) {
        this.killed = killed;
    }

    public void setDied(int died) {
        this.died = died;
    }

    public void setCaneHarvested(int caneHarvested) {
        this.caneHarvested = caneHarvested;
    }

    public void setSpawnersPlaced(int spawnersPlaced) {
        this.spawnersPlaced = spawnersPlaced;
    }

    public void setSpawnersBroken(int spawnersBroken) {
        this.spawnersBroken = spawnersBroken;
    }

    public void setGens(int gens) {
        this.gens = gens;
    }

    public void setLastActiveMillis(long lastActiveMillis) {
        this.lastActiveMillis = lastActiveMillis;
    }
}
