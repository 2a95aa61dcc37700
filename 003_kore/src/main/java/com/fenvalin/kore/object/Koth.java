/*
 * Holds the state of one timed capture event: two corner locations, a capture countdown, a cap on
 * total run time, and the faction id or player currently holding it. tickTime advances the
 * countdown and the elapsed counter together. Once elapsed reaches maxRunTime it calls endEarly,
 * which broadcasts a message, clears both cappers and restores the countdown through resetTime.
 * timeReady matches configured "hour:minute" strings against a supplied time. getCappingName
 * reports a faction tag or a player name depending on facCap. Boolean results and reset values are
 * read from a static constants table that the static initializer fills before any constructor
 * runs.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class Koth {

    /**
     * Chooses whether getCappingName reports the faction tag or the player name.
     */
    private boolean facCap;
    /**
     * Counts down one step per tickTime; an exact zero is what tickTime reports as a completed
     * capture.
     */
    private int secsLeft;
    private int maxRunTime;
    /**
     * Counts up on every tick regardless of who holds the area, and is compared against
     * maxRunTime.
     */
    private int elapsed;
    private String currentFacCap;
    private Player currentPlayerCap;
    private String name;
    private Location anchorOne;
    private Location anchorTwo;
    private List<String> timeSerialized;
    private Set<String> commandWins;
    /**
     * Starting countdown kept so resetTime can restore secsLeft after a run ends.
     */
    private int memSecs;
    private boolean isActive;


    /**
     * Filled once by initConstants; entries 0 and 1 supply the boolean results and the reset value
     * used by the instance methods.
     */
    private static int[] constants;


    /**
     * secsLeft and memSecs both start from seconds. The winnings set and time list are assigned by
     * reference, so the getters hand out these same collections.
     */
    public Koth(String name, int maxRunTime, int seconds, boolean facCap, Location anchorOne, Location anchorTwo, Set<String> winnings, List<String> timeSerialized) {
        this.secsLeft = seconds;
        this.maxRunTime = maxRunTime;
        this.name = name;
        this.anchorOne = anchorOne;
        this.anchorTwo = anchorTwo;
        this.memSecs = seconds;
        this.commandWins = winnings;
        this.timeSerialized = timeSerialized;
        this.facCap = facCap;
        this.elapsed = constants[0];
        this.currentFacCap = null;
        this.currentPlayerCap = null;
        this.isActive = constants[0] != 0;
    }

    public List<String> getTimeSerialized() {
        return this.timeSerialized;
    }

    /**
     * Returns on the first matching entry. A non-numeric part throws NumberFormatException, and an
     * entry with no colon splits into a single element, so reading the minute index throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean timeReady(int[] time) {
        // each entry is "hour:minute", compared against time[0] and time[1]
        for (final String s : timeSerialized) {
            final String[] split = s.split(":");
            final int hour = Integer.parseInt(split[constants[0]]);
            final int min = Integer.parseInt(split[constants[1]]);
            if (intEquals(hour, time[constants[0]]) && intEquals(min, time[constants[1]])) {
                return constants[1] != 0;
            }
        }
        return constants[0] != 0;
    }

    /**
     * tickTime also reaches this on timeout, so a timed-out event broadcasts the same "forcefully
     * ended" text. Clearing both cappers and resetting time lets the next run start from memSecs.
     */
    public void endEarly() {
        Bukkit.broadcastMessage(FactionsKore.c(new StringBuilder().append("&cThe koth ").append(this.name).append(" has been forcefully ended!").toString()));
        this.isActive = (constants[0] != 0);
        this.currentPlayerCap = null;
        this.currentFacCap = null;
        this.resetTime();
    }

    public Set<String> getCommandWins() {
        return this.commandWins;
    }

    public void setActive(final boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public boolean isCapping() {
        // The first branch is taken only when the faction capper is null and the player capper is
        // null.
        return (isNull(this.currentFacCap) && !isNotNull(this.currentPlayerCap)) ? (constants[0] != 0) : (constants[1] != 0);
    }

    /**
     * The run-time check comes before the zero check, so a tick that hits both ends the event
     * instead of reporting a capture. For example, with memSecs 60 and maxRunTime 300, the 60th
     * uninterrupted tick leaves secsLeft at 0 and returns constants[1] != 0, which is true.
     */
    public boolean tickTime() {
        this.secsLeft -= constants[1];
        this.elapsed += constants[1];
        if (intAtMost(this.maxRunTime, this.elapsed)) {
            this.endEarly();
            return constants[0] != 0;
        }
        return isZero(this.secsLeft) ? (constants[1] != 0) : (constants[0] != 0);
    }

    /**
     * "None" appears when nobody is capping and the event is inactive, or when the capper matching
     * facCap is null. Faction ids are turned into tags through the integration.
     */
    public String getCappingName() {
        if (isZero((this.isCapping() ? 1 : 0)) && isZero(this.isActive ? 1 : 0)) {
            return "None";
        }
        if (isNonZero(this.facCap ? 1 : 0)) {
            return isNotNull(this.currentFacCap) ? FactionsKore.getIntegration().getTagFromId(this.currentFacCap)
                    : "None";
        }
        return isNotNull(this.currentPlayerCap) ? this.currentPlayerCap.getName()
                : "None";
    }

    /**
     * Restores the two counters only; cappers and the active flag are left as they are.
     */
    public void resetTime() {
        this.secsLeft = this.memSecs;
        this.elapsed = constants[0];
    }

    public Location getAnchorOne() {
        return this.anchorOne;
    }

    public Location getAnchorTwo() {
        return this.anchorTwo;
    }

    public Player getCurrentPlayerCap() {
        return this.currentPlayerCap;
    }

    public String getCurrentFacCap() {
        return this.currentFacCap;
    }

    public void setCurrentFacCap(final String currentFacCap) {
        this.currentFacCap = currentFacCap;
    }

    public void setCurrentPlayerCap(final Player currentPlayerCap) {
        this.currentPlayerCap = currentPlayerCap;
    }

    public String getName() {
        return this.name;
    }

    public boolean isFacCap() {
        return this.facCap;
    }

    public int getMaxRunTime() {
        return this.maxRunTime;
    }

    public int getSecsLeft() {
        return this.secsLeft;
    }

    /**
     * tickTime tests for exactly zero, so a value set below zero keeps falling and never reports a
     * capture.
     */
    public void setSecsLeft(final int secsLeft) {
        this.secsLeft = secsLeft;
    }

    /**
     * Compares facCap, secsLeft, maxRunTime, both cappers and name, but not the anchors, elapsed
     * or the collections. Because secsLeft changes on each tick, equality and the hash change as
     * the event runs.
     */
    @Override
    public boolean equals(final Object o) {
        if (isSameRef(this, o)) {
            return constants[1] != 0;
        }
        if (isNull(o) || isNotSameRef(this.getClass(), o.getClass())) {
            return constants[0] != 0;
        }
        final Koth koth = (Koth) o;
        return (intEquals(this.facCap ? 1 : 0, koth.facCap ? 1 : 0) && intEquals(this.secsLeft, koth.secsLeft) && intEquals(this.maxRunTime, koth.maxRunTime)
                && !isZero(Objects.equals(this.currentPlayerCap, koth.currentPlayerCap) ? 1 : 0) && !isZero(Objects.equals(this.currentFacCap, koth.currentFacCap) ? 1 : 0) && !isZero(Objects.equals(this.name, koth.name) ? 1 : 0)) ? (constants[1] != 0) : (constants[0] != 0);
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.currentPlayerCap, this.facCap, this.secsLeft, this.maxRunTime, this.currentFacCap, this.name});
    }

    static {
        initConstants();
    }

    /**
     * Called from the static block, so the table is ready before the constructor reads entry 0.
     */
    private static void initConstants() {
        constants = new int[7];
        constants[0] = (0x3B ^ 0x2F) & ~(0x14 ^ 0);
        constants[1] = " ".length();
        constants[2] = 0xA6 ^ 0xA0;
        constants[3] = "  ".length();
        constants[4] = "   ".length();
        constants[5] = 0x6B ^ 0x6F;
        constants[6] = 0x56 ^ 0x53;
    }

    /**
     * Small comparison helpers that the methods above call in place of inline operators.
     */
    private static boolean intEquals(final int n, final int n2) {
        return n == n2;
    }

    private static boolean intAtMost(final int n, final int n2) {
        return n <= n2;
    }

    private static boolean isNotSameRef(final Object o, final Object o2) {
        return o != o2;
    }

    private static boolean isNotNull(final Object o) {
        return o != null;
    }

    private static boolean isSameRef(final Object o, final Object o2) {
        return o == o2;
    }

    private static boolean isNull(final Object o) {
        return o == null;
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }
}
