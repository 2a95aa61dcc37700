/*
 * Keeps one player's counters (gens, cane harvested, deaths, kills, spawners placed and broken)
 * and a playtime clock split into days, hours, minutes and seconds. Each add method bumps one
 * counter by one, and the setters overwrite values, such as totals loaded elsewhere. Each tickTime
 * call adds one second unless the player counts as AFK, which is judged from lastActiveMillis and
 * the AFK window set by the constructor. getTimeInSeconds folds the four time fields back into one
 * total.
 */
package com.fenvalin.kore.object;

import java.util.UUID;

public class PlayerStat {
    private UUID player;

    private int gens;
    private int caneHarvested;
    private int died;
    private int killed;
    private int spawnersBroken;
    private int spawnersPlaced;
    private int secondsPlayed, minutesPlayed, hoursPlayed, daysPlayed;

    /**
     * The AFK limit comes in as minutes, while the counters and time fields are copied straight
     * from the arguments, whose order differs from the field order.
     */
    public PlayerStat(long afkAfterMinutes, UUID uuid, int gens, int killed, int died, int caneHarvested, int spawnersPlaced, int spawnersBroken, int secondsPlayed, int minutesPlayed, int hoursPlayed, int daysPlayed) {
        // For example, 5 minutes becomes 300000 ms, and a value of 0 turns off the AFK check in
        // tickTime.
        this.afkAfterMillis = afkAfterMinutes * 60000L;
        this.killed = killed;
        this.died = died;
        this.caneHarvested = caneHarvested;
        this.spawnersPlaced = spawnersPlaced;
        this.spawnersBroken = spawnersBroken;
        this.secondsPlayed = secondsPlayed;
        this.minutesPlayed = minutesPlayed;
        this.hoursPlayed = hoursPlayed;
        this.daysPlayed = daysPlayed;
        this.gens = gens;
        this.player = uuid;
    }

    public void addGens() {
        this.gens++;
    }

    public void addCaneHarvested() {
        this.caneHarvested++;
    }

    public void addDied() {
        this.died++;
    }

    public void addKilled() {
        this.killed++;
    }

    public void addSpawnersBroken() {
        this.spawnersBroken++;
    }

    public void addSpawnersPlaced() {
        this.spawnersPlaced++;
    }

    public int getGens() {
        return gens;
    }

    public int getCaneHarvested() {
        return caneHarvested;
    }

    public int getDied() {
        return died;
    }

    public int getKilled() {
        return killed;
    }

    public int getDaysPlayed() {
        return daysPlayed;
    }

    public int getHoursPlayed() {
        return hoursPlayed;
    }

    public int getMinutesPlayed() {
        return minutesPlayed;
    }

    public int getSecondsPlayed() {
        return secondsPlayed;
    }

    public int getSpawnersBroken() {
        return spawnersBroken;
    }

    public int getSpawnersPlaced() {
        return spawnersPlaced;
    }

    public UUID getPlayer() {
        return player;
    }

    public void setGens(int gens) {
        this.gens = gens;
    }

    public void setCaneHarvested(int caneHarvested) {
        this.caneHarvested = caneHarvested;
    }

    public void setDaysPlayed(int daysPlayed) {
        this.daysPlayed = daysPlayed;
    }

    public void setHoursPlayed(int hoursPlayed) {
        this.hoursPlayed = hoursPlayed;
    }

    public void setMinutesPlayed(int minutesPlayed) {
        this.minutesPlayed = minutesPlayed;
    }

    public void setSecondsPlayed(int secondsPlayed) {
        this.secondsPlayed = secondsPlayed;
    }

    public void setDied(int died) {
        this.died = died;
    }

    public void setKilled(int killed) {
        this.killed = killed;
    }

    public void setSpawnersBroken(int spawnersBroken) {
        this.spawnersBroken = spawnersBroken;
    }

    public void setSpawnersPlaced(int spawnersPlaced) {
        this.spawnersPlaced = spawnersPlaced;
    }

    /**
     * lastActiveMillis starts at object creation, so a new player counts as active until the first
     * AFK window has passed.
     */
    private long lastActiveMillis = System.currentTimeMillis(), afkAfterMillis;

    /**
     * tickTime subtracts this from System.currentTimeMillis(), so it must be in epoch
     * milliseconds.
     */
    public void setLastActiveMillis(long lastActiveMillis) {
        this.lastActiveMillis = lastActiveMillis;
    }

    /**
     * Ticks the player's time
     */
    public void tickTime() {
        // The comparison is strict, so with a 300000 ms window a player idle for exactly 300000 ms
        // still earns this second.
        if (afkAfterMillis > 0 && System.currentTimeMillis() - lastActiveMillis > afkAfterMillis) //Player is AFK.
            return;

        // The carries run in order within one call, so 23h 59m 59s becomes 1 extra day with 0h 0m
        // 0s.
        secondsPlayed++;
        if (secondsPlayed >= 60) {
            secondsPlayed = 0;
            minutesPlayed++;
        }

        if (minutesPlayed >= 60) {
            minutesPlayed = 0;
            hoursPlayed++;
        }

        if (hoursPlayed >= 24) {
            hoursPlayed = 0;
            daysPlayed++;
        }
    }

    /**
     * For example, 1 day, 2 hours, 3 minutes and 4 seconds gives 86400 + 7200 + 180 + 4 = 93784.
     */
    public int getTimeInSeconds() {
        return secondsPlayed + (60 * minutesPlayed) + (60 * 60 * hoursPlayed) + (24 * 60 * 60 * daysPlayed);
    }

}
