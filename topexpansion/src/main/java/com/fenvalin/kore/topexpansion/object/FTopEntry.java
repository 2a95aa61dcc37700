package com.fenvalin.kore.topexpansion.object;

import org.jetbrains.annotations.NotNull;

public class FTopEntry implements Comparable<FTopEntry> {
    @Override
    public int compareTo(@NotNull FTopEntry o) {
        // The operands are swapped so that sorting is descending by net value. A net value of 500
        // sorts before 200. Raw value and position are ignored, so entries with equal net value
        // compare as 0.
        return Double.compare(o.netValue, this.netValue);
    }

    /** The ID of the faction the entry represents. */
    private String factionID;
    /** The tag of the faction. */
    private String factionTag;

    /** The position that this faction was at. */
    private int position;
    /** The raw value of the faction. */
    private double rawValue;
    /** The net value of the faction. */
    private double netValue;

    public FTopEntry(String factionID, String factionTag, int position, double rawValue, double netValue) {
        this.factionID = factionID;
        this.factionTag = factionTag;
        this.position = position;
        this.rawValue = rawValue;
        this.netValue = netValue;
    }

    public String getFactionID() {
        return factionID;
    }

    public String getFactionTag() {
        return factionTag;
    }

    public int getPosition() {
        return position;
    }

    public double getRawValue() {
        return rawValue;
    }

    public double getNetValue() {
        return netValue;
    }
}
