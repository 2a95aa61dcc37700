/*
 * Holds one loot cache: its item list, a countdown, the owning player and a faction id. tickTime
 * lowers the countdown by one with no floor, so callers decide when zero or below means expiry.
 * equals and hashCode both cover all four fields, so both change as timeLeft drops. The results of
 * equals come from a static constants table that is filled once at class load.
 */
package com.fenvalin.kore.object;

import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class LootCacheObject {

    /**
     * Assigned by reference, so getLootList returns the same list and edits made through it show
     * up here.
     */
    private List<ItemStack> lootList;
    private int timeLeft;
    private Player owner;
    private String factionID;

    private static int[] constants;

    public LootCacheObject(final List<ItemStack> lootList, final int timeLeft, final Player owner, final String factionID) {
        this.lootList = lootList;
        this.timeLeft = timeLeft;
        this.owner = owner;
        this.factionID = factionID;
    }

    /**
     * Has no lower bound; repeated calls drive timeLeft negative.
     */
    public void tickTime() {
        --this.timeLeft;
    }

    public int getTimeLeft() {
        return this.timeLeft;
    }

    public List<ItemStack> getLootList() {
        return this.lootList;
    }

    public Player getOwner() {
        return this.owner;
    }

    public String getFactionID() {
        return this.factionID;
    }

    /**
     * Comparing runtime classes means an instance of a subclass is never equal to an instance of
     * this class.
     */
    @Override
    public boolean equals(final Object o) {
        if (isSameRef(this, o)) {
            return constants[0] != 0;
        }
        if (!isNotNull(o) || isNotSameRef(this.getClass(), o.getClass())) {
            return constants[1] != 0;
        }
        final LootCacheObject that = (LootCacheObject)o;
        return (intEquals(this.timeLeft, that.timeLeft) && isNonZero(Objects.equals(this.lootList, that.lootList) ? 1 : 0) && isNonZero(Objects.equals(this.owner, that.owner) ? 1 : 0) && isNonZero(Objects.equals(this.factionID, that.factionID) ? 1 : 0)) ? (constants[0] != 0) : (constants[1] != 0);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.lootList, this.timeLeft, this.owner, this.factionID);
    }

    static {
        initConstants();
    }

    /**
     * Runs from the static block, so equals can read the table as soon as the class is loaded.
     */
    private static void initConstants() {
        constants = new int[5];
        constants[0] = " ".length();
        constants[1] = (0xAC ^ 0x9D) & ~(0x85 ^ 0xB4) & ~((0x72 ^ 0x47) & ~(0x4D ^ 0x78));
        constants[2] = 0xB7 ^ 0xB3;
        constants[3] = "  ".length();
        constants[4] = "   ".length();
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

    private static boolean isNotNull(final Object o) {
        return o != null;
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }
}
