package com.fenvalin.kore.object;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.World;

public class Raid {
    private final String faction;
    private final String raided;
    private Integer timeLeft;
    private Integer timeSinceStart;
    private final World world;
    private long valueAtStart = -1;
    private boolean discovered;
    private boolean startGrace;
    private boolean paused;
    private boolean lastResort;
    private Location lastLocation;
    private Location firstExplosionLocation;
    private boolean isCountered;
    private int raidingKills;
    private int raidedKills;
    private long valueAtEnd;
    private Location lastSourceLocation;

    /**
     * @param in Sets if the raid has been countered or not
     */
    public void setCountered(boolean in){
        this.isCountered = in;
    }

    /**
     * @return Countered status of raid
     */
    public boolean isCountered(){
        return isCountered;
    }

    /**
     * Raid class for tracked raids
     * @param world The world of the raid
     * @param faction The faction ID who started the raid
     * @param raided The faction ID that is being raided
     * @param timeLeft How much time is left in the raid.
     * @param timeSinceStart The time since the raid was started by the faction.
     */
    public Raid(World world, String faction, String raided, Integer timeLeft, Integer timeSinceStart) {
        this.faction = faction;
        this.world = world;
        this.raided = raided;
        this.timeLeft = timeLeft;
        this.timeSinceStart = timeSinceStart;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Raid raid = (Raid) o;
        return Objects.equals(faction, raid.faction) &&
               Objects.equals(raided, raid.raided) &&
               Objects.equals(timeLeft, raid.timeLeft) &&
               Objects.equals(timeSinceStart, raid.timeSinceStart);
    }

    @Override
    public int hashCode() {
        return Objects.hash(faction, raided, timeLeft, timeSinceStart);
    }

    /**
     * @return The faction that is raiding the raided faction
     */
    public String getFaction() {
        return faction;
    }

    /**
     * @return The faction ID of the faction that is being raided.
     */
    public String getRaided() {
        return raided;
    }

    /**
     * @param timeLeft Sets the time left to elapse until the raid is over
     */
    public void setTimeLeft(Integer timeLeft) {
        this.timeLeft = timeLeft;
    }

    /**
     * @return The time left until the raid is over.
     */
    public Integer getTimeLeft() {
        return timeLeft;
    }

    /**
     * @param timeSinceStart Sets the time since the raid was started
     */
    public void setTimeSinceStart(Integer timeSinceStart) {
        this.timeSinceStart = timeSinceStart;
    }

    /**
     * @return The time since the raid was started.
     */
    public Integer getTimeSinceStart() {
        return timeSinceStart;
    }

    /**
     * @return The world the raid is taking place in
     */
    public World getWorld() {
        return world;
    }

    /**
     * @return The total value at the beginning of the raid, -1 if not set
     */
    public long getValueAtStart() {
        return valueAtStart;
    }

    /**
     * @param valueAtStart the total value at start
     */
    public void setValueAtStart(long valueAtStart) {
        this.valueAtStart = valueAtStart;
    }

    /**
     * @return If the raid has been discovered
     */
    public boolean isDiscovered() {
        return discovered;
    }

    /**
     * Sets if the raid is discovered or not
     * @param discovered if its discovered or not
     */
    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    /**
     * Sets if the raid is within the start grace period
     * @param startGrace If the raid is within the start grace period
     */
    public void setStartGrace(boolean startGrace) {
        this.startGrace = startGrace;
    }

    /**
     * @return If the raid is within the start grace period
     */
    public boolean isStartGrace() {
        return startGrace;
    }

    /**
     * @return The pause status of the raid
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Sets if the raid is paused
     * @param paused If the raid is paused
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * @return If the raid is in its last resort state
     */
    public boolean isLastResort() {
        return lastResort;
    }

    /**
     * Sets if the raid is in its last resort state
     * @param lastResort If the raid is in its last resort state
     */
    public void setLastResort(boolean lastResort) {
        this.lastResort = lastResort;
    }

    /**
     * Sets the last location the raid was at
     * @param lastLocation the last location visited by an attack
     */
    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    /**
     * @return Last location visited
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * @return location of first explosion in a raid
     */
    public Location getFirstExplosionLocation() {
        return firstExplosionLocation;
    }

    /**
     * Sets the location of the first explosion in the raid
     * @param firstExplosionLocation location of that first explosion
     */
    public void setFirstExplosionLocation(Location firstExplosionLocation) {
        this.firstExplosionLocation = firstExplosionLocation;
    }

    /**
     * Sets the amount of kills the raiding faction has
     * @param raidingKills The amount of kills
     */
    public void setRaidingKills(int raidingKills) {
        this.raidingKills = raidingKills;
    }

    /**
     * @return The amount of kills the raiding faction has.
     */
    public int getRaidingKills() {
        return raidingKills;
    }

    /**
     * Sets the amount of kills by the raided faction
     * @param raidedKills The amount of kills
     */
    public void setRaidedKills(int raidedKills) {
        this.raidedKills = raidedKills;
    }

    /**
     * @return The amount of kills by the raided faction.
     */
    public int getRaidedKills() {
        return raidedKills;
    }

    /**
     * Sets the total value at end
     * @param valueAtEnd the new value
     */
    public void setValueAtEnd(long valueAtEnd) {
        this.valueAtEnd = valueAtEnd;
    }

    /**
     * @return Final value at end of the raid
     */
    public long getValueAtEnd(){
        return valueAtEnd;
    }

    /**
     * Sets the last source location of the raid
     * @param lastSourceLocation the last source location
     */
    public void setLastSourceLocation(Location lastSourceLocation) {
        this.lastSourceLocation = lastSourceLocation;
    }

    /**
     * @return The last source location of the raid
     */
    public Location getLastSourceLocation(){
        return lastSourceLocation;
    }
}
