/*
 * Holds the state of one outpost: capture percentage, attacking and controlling IDs, control flag,
 * status, two corner locations, money settings, XP and spawner boosts, interval commands and
 * potion effects. Callers read and change it through getters and setters. The constructor copies
 * the interval commands into a second map so resetCommand can later restore a command's starting
 * value. equals and hashCode use the same twelve fields, leaving out spawnerBoost and the three
 * maps. The boolean results of hasPotionEffects and equals come from a static int table filled
 * once by the class initializer.
 */
package com.fenvalin.kore.object;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffectType;

public class Outpost {

    private double capPercent;
    private String attackingID;
    private String controllingID;
    private boolean isControlled;
    private String name;
    private OutpostStatus outpostStatus;
    private double xpBoost;
    private double spawnerBoost;
    private int moneyInterval;
    private int moneyIntMem;
    private double moneyGive;
    private Location cornerOne;
    private Location cornerTwo;
    /**
     * Stored by reference, so changes made through getIntervalCommands or by the caller who passed
     * the map are the same changes.
     */
    private Map<String, Integer> intervalCommands;
    /**
     * A separate copy of the interval commands as given to the constructor; later changes to
     * intervalCommands do not reach it, which lets resetCommand restore a command's starting
     * value.
     */
    private Map<String, Integer> remember;
    private Map<PotionEffectType, Integer> potionEffects;
    /**
     * Filled by initConstants in the static initializer before any instance exists; equals and
     * hasPotionEffects read only slots 0 and 1.
     */
    private static int[] constants;


    /**
     * A non-empty map gives the result built from constants[0], and an empty one the result built
     * from constants[1].
     */
    public boolean hasPotionEffects() {
        return (isZero(this.potionEffects.isEmpty() ? 1 : 0) ? (Outpost.constants[0] != 0) : (Outpost.constants[1] != 0));
    }

    public Map<PotionEffectType, Integer> getPotionEffects() {
        return this.potionEffects;
    }

    /**
     * A null intervalCommands makes the HashMap copy throw NullPointerException before the money
     * fields are set.
     */
    public Outpost(final String name, final double capPercent, final String attackingID, final String controllingID, final boolean isControlled, final OutpostStatus outpostStatus, final int moneyInterval, final double moneyGive, final double xpBoost, final double spawnerBoost, final Map<String, Integer> intervalCommands, final Map<PotionEffectType, Integer> potionEffects, final Location cornerOne, final Location cornerTwo) {
        this.name = name;
        this.capPercent = capPercent;
        this.attackingID = attackingID;
        this.controllingID = controllingID;
        this.isControlled = isControlled;
        this.outpostStatus = outpostStatus;
        this.potionEffects = potionEffects;
        this.cornerOne = cornerOne;
        this.cornerTwo = cornerTwo;
        this.xpBoost = xpBoost;
        this.spawnerBoost = spawnerBoost;
        this.intervalCommands = intervalCommands;
        this.remember = new HashMap<String, Integer>(intervalCommands);
        this.moneyGive = moneyGive;
        // moneyIntMem keeps the first interval and has no setter, while moneyInterval can later be
        // changed through setMoneyInterval.
        this.moneyIntMem = moneyInterval;
        this.moneyInterval = moneyInterval;
    }

    /**
     * Map.replace acts only when the key is already in intervalCommands, so unknown names add no
     * entry; a key missing from remember is set to null.
     */
    public void resetCommand(final String string) {
        this.intervalCommands.replace(string, this.remember.get(string));
    }

    public Map<String, Integer> getIntervalCommands() {
        return this.intervalCommands;
    }

    public double getSpawnerBoost() {
        return this.spawnerBoost;
    }

    public double getMoneyGive() {
        return this.moneyGive;
    }

    public double getXpBoost() {
        return this.xpBoost;
    }

    public int getMoneyIntMem() {
        return this.moneyIntMem;
    }

    public void setMoneyInterval(final int moneyInterval) {
        this.moneyInterval = moneyInterval;
    }

    public int getMoneyInterval() {
        return this.moneyInterval;
    }

    public String getName() {
        return this.name;
    }

    public boolean isControlled() {
        return this.isControlled;
    }

    public double getCapPercent() {
        return this.capPercent;
    }

    public OutpostStatus getOutpostStatus() {
        return this.outpostStatus;
    }

    public String getAttackingID() {
        return this.attackingID;
    }

    public String getControllingID() {
        return this.controllingID;
    }

    public Location getCornerOne() {
        return this.cornerOne;
    }

    public Location getCornerTwo() {
        return this.cornerTwo;
    }

    public void setCapPercent(final double capPercent) {
        this.capPercent = capPercent;
    }

    public void setAttackingID(final String attackingID) {
        this.attackingID = attackingID;
    }

    public void setControlled(final boolean controlled) {
        this.isControlled = controlled;
    }

    public void setControllingID(final String controllingID) {
        this.controllingID = controllingID;
    }

    public void setCornerOne(final Location cornerOne) {
        this.cornerOne = cornerOne;
    }

    public void setCornerTwo(final Location cornerTwo) {
        this.cornerTwo = cornerTwo;
    }

    public void setOutpostStatus(final OutpostStatus outpostStatus) {
        this.outpostStatus = outpostStatus;
    }

    /**
     * Identity returns the result built from constants[0]; a null argument or one of a different
     * runtime class returns the result built from constants[1].
     */
    @Override
    public boolean equals(final Object o) {
        if (isSameRef(this, o)) {
            return Outpost.constants[0] != 0;
        }
        if (isNull(o) || isNotSameRef(this.getClass(), o.getClass())) {
            return Outpost.constants[1] != 0;
        }
        final Outpost outpost = (Outpost)o;
        // Doubles are compared with Double.compare, so NaN matches NaN and 0.0 differs from -0.0.
        // outpostStatus is compared by reference, and the other objects with Objects.equals, so
        // two null IDs count as equal.
        return (isZero(Double.compare(outpost.capPercent, this.capPercent)) && intEquals(this.isControlled ? 1 : 0, outpost.isControlled ? 1 : 0) && isZero(Double.compare(outpost.xpBoost, this.xpBoost)) && intEquals(this.moneyInterval, outpost.moneyInterval) && intEquals(this.moneyIntMem, outpost.moneyIntMem) && isZero(Double.compare(outpost.moneyGive, this.moneyGive)) && !isZero(Objects.equals(this.attackingID, outpost.attackingID) ? 1 : 0) && !isZero(Objects.equals(this.controllingID, outpost.controllingID) ? 1 : 0) && !isZero(Objects.equals(this.name, outpost.name) ? 1 : 0) && isSameRef(this.outpostStatus, outpost.outpostStatus) && !isZero(Objects.equals(this.cornerOne, outpost.cornerOne) ? 1 : 0) && !isZero(Objects.equals(this.cornerTwo, outpost.cornerTwo) ? 1 : 0)) ? (Outpost.constants[0] != 0) : (Outpost.constants[1] != 0);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so objects that are equal get the
        // same hash code.
        return Objects.hash(new Object[] { this.capPercent, this.attackingID, this.controllingID, this.isControlled, this.name, this.outpostStatus, this.xpBoost, this.moneyInterval, this.moneyIntMem, this.moneyGive, this.cornerOne, this.cornerTwo });
    }

    static {
        initConstants();
    }

    /**
     * Runs once, from the static block; it must finish before any code reads the constants array.
     */
    private static void initConstants() {
        constants = new int[13];
        constants[0] = " ".length();
        constants[1] = (0x26 ^ 0xC) & ~(0x8E ^ 0xA4);
        constants[2] = 0xB ^ 7;
        constants[3] = "  ".length();
        constants[4] = "   ".length();
        constants[5] = 0x66 ^ 0x62;
        constants[6] = 1 ^ 4;
        constants[7] = 0xAC ^ 0xAA;
        constants[8] = 0x67 ^ 0x60;
        constants[9] = 0x37 ^ 0x3F;
        constants[10] = 0x24 ^ 0x2D;
        constants[11] = 0x21 ^ 0x2B;
        constants[12] = 0xA9 ^ 0xA2;
    }

    private static boolean intEquals(final int n, final int n2) {
        return n == n2;
    }

    private static boolean isNotSameRef(final Object o, final Object o2) {
        return o != o2;
    }

    private static boolean isSameRef(final Object o, final Object o2) {
        return o == o2;
    }

    private static boolean isNull(final Object o) {
        return o == null;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }
}
